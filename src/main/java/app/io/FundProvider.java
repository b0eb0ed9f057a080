/*
 * Fund quote source that keeps the inherited A-share behaviour, setting only its display name,
 * code list file and three default codes.
 */
package app.io;

import java.util.ArrayList;

/**
 * 基金行情
 */
class FundProvider extends AShareSource {
    protected FundProvider() {
        name = "基金行情";
        stockCodeFile = "stockcode_fund.dat";
    }
    @Override
    public ArrayList<String> getDefaultCodes(String market){
        ArrayList<String> codes = new ArrayList<>();
        codes.add("159915");
        codes.add("184721");
        codes.add("502036");
        return codes;
    }
}
