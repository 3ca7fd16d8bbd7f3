/*
 * A new instance reads as passed, with note type 0 and an empty, modifiable message list, until
 * its setters change it.
 */
package kd.hrmp.bes.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 校验结果：是否通过、提示方式（0 单条提示，1 完整提示）及提示信息
 */
public class CheckValidateMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Boolean: setPass(null) makes getPass return null, and unboxing that would throw.
     */
    private Boolean pass = Boolean.TRUE;

    private int noteType;

    /**
     * Starts as an empty list, so adding messages needs no null check.
     */
    private List<String> msgList = new ArrayList<>(10);

    public Boolean getPass() {
        return pass;
    }

    public void setPass(Boolean pass) {
        this.pass = pass;
    }

    public int getNoteType() {
        return noteType;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<String> msgList) {
        this.msgList = msgList;
    }
}
