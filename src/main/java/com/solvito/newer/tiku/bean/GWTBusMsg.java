/*
 * Carries one EventBus message whose six values are fixed by the constructor. GWTPDF1Activity
 * posts it with page 2 and type 1, and the level test posts it with types 2 and 3 and a paper id.
 */
package com.solvito.newer.tiku.bean;

public class GWTBusMsg {
    private int page;
    private int type;
    private int messgae;
    private String text;
    private int state;
    private String userExamPaperId;

    public GWTBusMsg(int page, int type, int messgae, String text, int state, String userExamPaperId) {
        this.page = page;
        this.type = type;
        this.messgae = messgae;
        this.text = text;
        this.state = state;
        this.userExamPaperId = userExamPaperId;
    }

    public int getPage() {
        return page;
    }

    public int getType() {
        return type;
    }

    public int getMessgae() {
        return messgae;
    }

    public String getUserExamPaperId() {
        return userExamPaperId;
    }
}
