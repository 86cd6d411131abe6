/*
 * Checks the standard rate setting form for one cost type. It shows the stored rates and adds
 * empty rows for the element type's type 002 subelements that have no setting. A cost type of type
 * 0 locks the rows and save. A confirmed save rewrites the rates and prices of the cost type's
 * price lists. A save plugin that rejects every entity shows that a failed validation saves no
 * price list and leaves the form open.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.absent;
import static host.Scenario.expect;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

class StandRateSettingTest {
    /**
     * Element type 1 pairs element 11 with subelement 21 (type 001) and element 12 with
     * subelements 22 and 23 (type 002). Only 22 has a stored rate, 10. Price list 1 prices 21 at
     * 200 and carries 22 at rate 5.
     */
    private static String scenario(String type, String steps) {
        return "{\"meta\": {\"cad_purprices\": {\"entries\": {\"entryentity\": {\"fields\": {\"element\": {\"type\": \"basedata\", \"base\": \"cad_element\"},"
                + "\"subelement\": {\"type\": \"basedata\", \"base\": \"cad_subelement\"}}}}}},"
                + "\"data\": {\"cad_costtype\": [{\"id\": 7, \"type\": \"" + type + "\", \"elementtype\": {\"id\": 1}}],"
                + "\"cad_element\": [{\"id\": 11}, {\"id\": 12}],"
                + "\"cad_subelement\": [{\"id\": 21, \"type\": \"001\", \"enable\": true},"
                + "{\"id\": 22, \"type\": \"002\", \"supmaterielcount\": true, \"enable\": true},"
                + "{\"id\": 23, \"type\": \"002\", \"supmaterielcount\": true, \"enable\": true}],"
                + "\"cad_elementdetail\": [{\"id\": 1, \"elementtype\": {\"id\": 1}, \"element\": {\"id\": 11}, \"subelement\": {\"id\": 21}},"
                + "{\"id\": 2, \"elementtype\": {\"id\": 1}, \"element\": {\"id\": 12}, \"subelement\": {\"id\": 22}},"
                + "{\"id\": 3, \"elementtype\": {\"id\": 1}, \"element\": {\"id\": 12}, \"subelement\": {\"id\": 23}}],"
                + "\"cad_stdratesetting\": [{\"id\": 60, \"costtype\": {\"id\": 7}, \"entryentity\": [{\"id\": 601, \"element\": {\"id\": 12}, \"subelement\": {\"id\": 22}, \"stdrate\": 10}]}],"
                + "\"cad_purprices\": [{\"id\": 1, \"costtype\": {\"id\": 7}, \"amount\": 200, \"entryentity\": ["
                + "{\"id\": 11, \"element\": {\"id\": 11}, \"subelement\": {\"id\": 21}, \"price\": 200},"
                + "{\"id\": 12, \"element\": {\"id\": 12}, \"subelement\": {\"id\": 22}, \"price\": 0, \"rate\": 5}]}]},"
                + "\"form\": {\"id\": \"cad_stdratesetting\", \"plugins\": [\"kd.macc.cad.formplugin.price.StandRateSetting\"], \"params\": {\"costtype\": 7},"
                + "\"refs\": {\"costtype\": \"cad_costtype\", \"element\": \"cad_element\", \"subelement\": \"cad_subelement\"}}, \"steps\": " + steps + "}";
    }

    @Test
    void showsStoredRatesAndAddsMissingSubelements() {
        // Subelement 21 gets no row, and 23 appears without a rate.
        expect(scenario("1", "[[\"print\"]]"), "data {\"id\":60,\"costtype\":7,\"entryentity\":[{\"seq\":1,\"element\":12,\"subelement\":22,\"stdrate\":\"10\"},"
                + "{\"seq\":2,\"element\":12,\"subelement\":23}]}");
        expect(scenario("0", "[]"), "enable entryentity,save = false");
    }

    @Test
    void confirmedSaveRepricesThePriceLists() {
        // Setting rate 4 on the second row first cancels the save to ask. After Yes, the base of
        // 200 from the type 001 row gives 20 at rate 10 and 8 at rate 4, and subelement 23 gets a
        // new row. The amount becomes 200 + 20 + 8 = 228.
        expect(scenario("1", "[[\"set\", \"stdrate\", 4, 1], [\"op\", \"save\"], [\"answer\", \"Yes\"]]"),
                "confirm(update_rate): 变更物料费用附加率会刷新当前成本类型下对应的全部物料标准价目表的比率，是否继续？", "cancelled save",
                "saved cad_purprices 1 {\"id\":1,\"costtype\":7,\"amount\":\"228\",\"entryentity\":[{\"id\":11,\"element\":11,\"subelement\":21,\"price\":200},"
                        + "{\"id\":12,\"element\":12,\"subelement\":22,\"price\":\"20\",\"rate\":\"10\"},"
                        + "{\"seq\":3,\"element\":12,\"subelement\":23,\"price\":\"8\",\"rate\":\"4\",\"id\":900000003}]}",
                "return \"save\"", "closed");
        // a save that fails its validation leaves the price lists and the form as they are
        List<String> lines = expect(scenario("1", "[[\"set\", \"stdrate\", 4, 1], [\"op\", \"save\"], [\"answer\", \"Yes\"]]")
                .replace("\"steps\"", "\"opplugins\": {\"cad_stdratesetting\": [\"" + RejectedSave.class.getName() + "\"]}, \"steps\""),
                "invalid cad_stdratesetting 60: rejected");
        // A rejected save must not reach any price list.
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("saved cad_purprices")));
        absent(lines, "closed");
    }

    /** A save operation whose validation rejects every setting. */
    public static class RejectedSave extends AbstractOperationServicePlugIn {
        /**
         * Registered through the scenario's opplugins entry for cad_stdratesetting; its error
         * shows in the output as the invalid line for setting 60.
         */
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity entity : getDataEntities()) {
                        addErrorMessage(entity, "rejected");
                    }
                }
            });
        }
    }
}
