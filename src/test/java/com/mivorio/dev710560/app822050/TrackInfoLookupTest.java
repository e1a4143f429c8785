/*
 * Checks that ResultItem.parseStatus reads the comma-separated fields from the body of a status
 * page in a fixed order, and returns null for pages it cannot read.
 */
package com.mivorio.dev710560.app822050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rule the live stream lookup rests on: the status line of a SHOUTcast 7.html page. */
public class TrackInfoLookupTest {

    @Test
    public void statusLineParsing() {
        ResultItem item = ResultItem.parseStatus("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,32,5,128,Artist - Song, live, again</body></html>");
        assertEquals(3, item.currentListeners);
        assertEquals(1, item.online);
        assertEquals(7, item.peakListeners);
        assertEquals(32, item.maxListeners);
        assertEquals(5, item.uniqueListeners);
        assertEquals(128, item.bitrate);
        // The title is everything after the sixth comma, so the commas inside it survive.
        assertEquals("Artist - Song, live, again", item.getSongTitle());
        // Null cases: a body without the status fields, a non-numeric field ("x"), and six fields
        // with no markup at all.
        assertNull(ResultItem.parseStatus("<html><body>Not found</body></html>"));
        assertNull(ResultItem.parseStatus("<html><body>1,1,2,3,x,128,Song</body></html>"));
        assertNull(ResultItem.parseStatus("1,1,2,3,4,128"));
    }
}
