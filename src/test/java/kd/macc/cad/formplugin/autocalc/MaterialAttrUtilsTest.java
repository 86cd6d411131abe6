/*
 * Checks that matAttrTransTo turns attribute codes 10020, 10030, 10040 and 10050 into D, A, B and
 * C, and that an unlisted code such as 99999 also yields B.
 */
package kd.macc.cad.formplugin.autocalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MaterialAttrUtilsTest {
    @Test
    void materialAttributeCodesMapToCalculationProperties() {
        assertEquals("D", MaterialAttrUtils.matAttrTransTo("10020"));
        assertEquals("A", MaterialAttrUtils.matAttrTransTo("10030"));
        assertEquals("B", MaterialAttrUtils.matAttrTransTo("10040"));
        assertEquals("C", MaterialAttrUtils.matAttrTransTo("10050"));
        assertEquals("B", MaterialAttrUtils.matAttrTransTo("99999"));
    }
}
