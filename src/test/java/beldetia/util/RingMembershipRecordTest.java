/*
 * Checks that a new ring membership record classifies a path as null when nothing has been
 * recorded.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RingMembershipRecordTest {

    @Test
    void pathWithoutRecordHasNoClassification() {
        assertNull(new RingMembershipRecord().classifyPath(0, 1, 2, new int[]{0, 1, 2}));
    }
}
