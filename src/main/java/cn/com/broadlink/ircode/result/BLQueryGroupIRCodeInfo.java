/*
 * irData is final and getIrData hands out the live list, so callers edit a record's codes in place
 * and never replace the list. BLIRDataInfo is an inner, non-static class, so each item is made
 * from a record, as record.new BLIRDataInfo(), and pairs a code with the function it serves.
 */
package cn.com.broadlink.ircode.result;

import java.util.ArrayList;

/**
 * An endpoint's IR code record: its description and its codes by function.
 */
public class BLQueryGroupIRCodeInfo {

    private String endpointId;
    private String codeDesc;
    /**
     * Starts empty for every record and is never null.
     */
    private final ArrayList<BLIRDataInfo> irData = new ArrayList<>();

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getCodeDesc() {
        return codeDesc;
    }

    public void setCodeDesc(String codeDesc) {
        this.codeDesc = codeDesc;
    }

    public ArrayList<BLIRDataInfo> getIrData() {
        return irData;
    }

    public class BLIRDataInfo {

        private String code;
        private String function;
        private String icon;
        private String name;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getFunction() {
            return function;
        }

        public void setFunction(String function) {
            this.function = function;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
