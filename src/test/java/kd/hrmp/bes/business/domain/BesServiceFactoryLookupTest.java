/*
 * Checks BesServiceFactory lookups. Two lookups by the same service class must return the very
 * same object. A lookup by a name the factory does not know must throw a RuntimeException whose
 * message contains that name.
 */
package kd.hrmp.bes.business.domain;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;

class BesServiceFactoryLookupTest {

    @Test
    void sameInstanceByClassAndUnknownNameFails() {
        TrackEvaluatorRealEntityService first = BesServiceFactory.getService(TrackEvaluatorRealEntityService.class);
        // assertSame compares references. A factory that built a fresh, equal object on each call
        // would fail here.
        assertSame(first, BesServiceFactory.getService(TrackEvaluatorRealEntityService.class));

        // The message check ties the failure to the requested name rather than to some other
        // error.
        RuntimeException e = assertThrows(RuntimeException.class, () -> BesServiceFactory.getService("noSuchService"));
        assertTrue(e.getMessage().contains("noSuchService"));
    }
}
