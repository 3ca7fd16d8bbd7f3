/*
 * Exercises the TrackEvaluatorRealEntityService lookups over five saved rows: a live internal row,
 * a removed internal row, a live outsider row, and two rows that differ only in task or content.
 * The plain id lookups are expected to hide rows with removemark set, while the "All" variants
 * return them. The real-id lookup matches both internal person ids and outsider entry ids within
 * one task and one content.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class TrackEvaluatorRealLookupTest {
    private final TrackEvaluatorRealEntityService service = new TrackEvaluatorRealEntityService();

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearAll();
    }

    /**
     * Takes alternating field names and values, so keyValues must have an even length with String
     * keys at the even indexes. Returns the id the service assigns on save.
     */
    private long save(Object... keyValues) {
        DynamicObject obj = service.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return service.save(obj).getLong("id");
    }

    @Test
    void idLookupsSkipRemovedRowsAndRealRowsStayInTaskAndContent() {
        long inner = save("removemark", false, "evaluatorsource", "1", "evaloroutnumber", "B", "evalinternalper_id", 7L,
                "evaltask_id", 1L, "taskcontentid", 11L);
        long removed = save("removemark", true, "evaluatorsource", "1", "evaloroutnumber", "C", "evalinternalper_id", 8L,
                "evaltask_id", 1L, "taskcontentid", 11L);
        long outsider = save("removemark", false, "evaluatorsource", "0", "evaloroutnumber", "A", "evaloutsiderentryid", 8L,
                "evaltask_id", 1L, "taskcontentid", 11L);
        save("evaluatorsource", "1", "evalinternalper_id", 7L, "evaltask_id", 2L, "taskcontentid", 11L);
        save("evaluatorsource", "1", "evalinternalper_id", 7L, "evaltask_id", 1L, "taskcontentid", 12L);

        assertNotNull(service.queryOnById(inner));
        assertNull(service.queryOnById(removed));
        assertEquals(Arrays.asList(inner, outsider), Stream.of(service.queryByPkIds(Arrays.asList(inner, removed, outsider)))
                .map(row -> row.getLong("id")).collect(Collectors.toList()));
        // queryAllById still returns the removed row, together with its evalinternalper id of 8.
        assertEquals(8L, service.queryAllById(removed).getLong("evalinternalper.id"));

        // Id 8 matches the removed row through evalinternalper and the outsider through
        // evaloutsiderentryid. The removed row is included here, and the expected order (outsider,
        // inner, removed) follows their evaloroutnumber values A, B and C.
        DynamicObject[] real = service.queryAllRealByIds(Arrays.asList(7L, 8L), 1L, 11L);
        assertEquals(Arrays.asList(outsider, inner, removed), Stream.of(real).map(row -> row.getLong("id")).collect(Collectors.toList()));
    }
}
