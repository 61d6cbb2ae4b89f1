/*
 * Tests classify against built-in signatures matched by trimmed name, company id or service UUID,
 * the choice between competing signatures, and custom rules that take precedence and report
 * WATCHLIST.
 */
package kr.cyvivan.wearable.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ClassifyTest {

    @Test
    fun builtInSignaturesMatchByNameCompanyAndService() {
        assertEquals("Rokid 안경", classify(Advert(name = " Rokid Max "))?.label)
        // Only 3411 matches here, and the reason prints it as four hex digits, 0x0D53.
        val byCompany = classify(Advert(companyIds = listOf(117, 3411)))!!
        assertEquals(Category.AI_GLASSES, byCompany.category)
        assertEquals(Confidence.HIGH, byCompany.confidence)
        assertEquals("제조사 번호 0x0D53 일치", byCompany.reason)
        val byService = classify(Advert(serviceUuids = listOf("0000FD5F-0000-1000-8000-00805F9B34FB")))!!
        assertEquals("Meta 기기 (스마트 안경 또는 VR 헤드셋)", byService.label)
        assertEquals(Confidence.MEDIUM, byService.confidence)
        // Company 117 alone matches nothing, so this advert yields null.
        assertNull(classify(Advert(name = "Galaxy Buds", companyIds = listOf(117))))
    }

    @Test
    fun higherConfidenceWinsAcrossSignaturesAndTiesKeepTheEarlier() {
        // Snap(이름, 보통)보다 뒤에 있는 Even Realities(이름, 높음)가 이긴다.
        assertEquals("Even Realities 안경 (G1·G2)", classify(Advert(name = "Spectacles Even Realities"))?.label)
        // Both names occur in the string, and XREAL's signature is the one chosen.
        assertEquals("XREAL 안경", classify(Advert(name = "Rokid XREAL"))?.label)
        assertEquals("Rokid 안경", classify(Advert(name = "Rokid Glasses"))?.label)
    }

    @Test
    fun customRulesWinOverBuiltInsAndBlankPrefixesMatchNothing() {
        val rules = listOf(CustomRule(namePrefix = " "), CustomRule(companyId = 3411))
        // 3411 also fits a built-in AI_GLASSES signature, but the custom rule wins and the blank
        // prefix rule is skipped.
        val byCompany = classify(Advert(name = "Ray-Ban Meta", companyIds = listOf(3411)), rules)!!
        assertEquals(Category.WATCHLIST, byCompany.category)
        assertEquals("직접 추가한 규칙: 제조사 번호 0x0D53 (Luxottica)", byCompany.reason)
        // Prefix matching ignores case: Mivi matches mivi.
        val byName = classify(Advert(name = "mivi DuoPods"), listOf(CustomRule(namePrefix = "Mivi")))
        assertEquals(Category.WATCHLIST, byName?.category)
        assertNull(classify(Advert(name = "Speaker"), listOf(CustomRule(namePrefix = ""))))
    }
}
