/*
 * Stand-in for the platform's HR login user context: the HrUserVO of this thread (an empty one
 * until a caller sets it).
 */
package kd.bos.ext.hr.web.vo;

public class HrUserContext {
    private static final ThreadLocal<HrUserVO> CURRENT = ThreadLocal.withInitial(HrUserVO::new);

    public static HrUserVO get() {
        return CURRENT.get();
    }

    public static void set(HrUserVO user) {
        CURRENT.set(user);
    }
}
