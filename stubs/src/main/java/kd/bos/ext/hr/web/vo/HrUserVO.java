/*
 * Stand-in for the platform's HR login user of an outside (mobile) page: the business user id,
 * the real business user id behind a batch login, the phone and the anonymous user name.
 */
package kd.bos.ext.hr.web.vo;

public class HrUserVO {
    private String bizUserId;
    private String realBizUserId;
    private String phone;
    private String userName;

    public String getBizUserId() {
        return bizUserId;
    }

    public void setBizUserId(String bizUserId) {
        this.bizUserId = bizUserId;
    }

    public String getRealBizUserId() {
        return realBizUserId;
    }

    public void setRealBizUserId(String realBizUserId) {
        this.realBizUserId = realBizUserId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
