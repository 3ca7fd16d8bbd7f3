/*
 * Data read once per batch of tasks and shared by sub-task and tracking-row generation: the user id
 * of each internal evaluator's employee, and per employee the display values (name, number, phone,
 * email, company, adminorg, position, job) copied onto real-name evaluator rows.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import java.util.Map;

public class EvalTaskDependOnDbData {
    private Map<Long, Long> employeeUserIdMap;
    private Map<Long, Map<String, Object>> employeeInfoMap;

    public Map<Long, Long> getEmployeeUserIdMap() {
        return employeeUserIdMap;
    }

    public void setEmployeeUserIdMap(Map<Long, Long> employeeUserIdMap) {
        this.employeeUserIdMap = employeeUserIdMap;
    }

    public Map<Long, Map<String, Object>> getEmployeeInfoMap() {
        return employeeInfoMap;
    }

    public void setEmployeeInfoMap(Map<Long, Map<String, Object>> employeeInfoMap) {
        this.employeeInfoMap = employeeInfoMap;
    }
}
