/*
 * Checks the ranked PDF that the students screen writes and hands to DownloadManager. The first
 * test goes through the storage-permission request and the menu with its confirm dialog. The
 * second test calls createPdf directly on a zero-total plain test. Rows are checked only for their
 * order within the extracted page text.
 */
package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;

import com.gardanex.ingenium.yourcoaching.Activity.Teacher.ActivityOfflineAssignmentStudents;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class OfflineTestPdfTest extends BackendTest {
    /**
     * Expected ranking is by total. Of the two 45s, the lowercase-named fourth student comes
     * first. That student's reversed subjects land under their own headers. Percent is total over
     * 60, so 45 gives 75.00%. The percentiles fit (count − rank + 0.5) / count × 100, so rank 1 of
     * 4 gives 87.50.
     */
    @Test
    public void downloadsRankedResultsAsPdf() throws Exception {
        // Stored before the screen opens; with it the unfilled student's cells read "Absent",
        // while the second test, without it, expects "Not Available".
        RuntimeEnvironment.getApplication().getSharedPreferences("Mydata", Context.MODE_PRIVATE).edit().putString("client_client_id", "3.0").commit();
        ActivityOfflineAssignmentStudents screen = open(SUBJECT_TEST, "[" + student("1", "Zed", "Alpha", "45", subjects("25", "20")) + ","
                + student("2", "Bob", "Gamma", "not filled", subjects("not filled", "not filled")) + ","
                + student("3", "Cal", "Delta", "30", subjects("10", "20")) + ","
                // subject marks in another order than subject_array
                + student("4", "amy", "Beta", "45", "[{\"subject_name\":\"Chemistry\",\"marks\":\"20\"},{\"subject_name\":\"Physics\",\"marks\":\"25\"}]") + "]", "Normal");

        menu(screen, R.id.download_offline_test);
        confirm();
        // Without the permission, the first confirm only requests it, so no PDF is made yet.
        waitFor(() -> shadowOf(screen).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(screen, R.id.download_offline_test);
        confirm();
        // The file name is the test name and test date joined by an underscore.
        String text = pdfText(screen, "Mock Exam_2026-12-05.pdf");
        assertEquals("Mock Exam_2026-12-05.pdf is downloaded in your downloads directory.", ShadowToast.getTextOfLatestToast());
        // iText wraps the cells' text within the columns
        assertRowsInOrder(text, "Student Total Physics Chemist Percent Percenti Rank", "amy Beta 45 25 20 75.00% 87.50 1",
                "Zed 45 25 20 75.00% 62.50 2", "Cal Delta 30 10 20 50.00% 37.50 3", "Bob Absent Absent Absent 0.00 12.50 4", "Your Coaching");
    }

    @Test
    public void zeroTotalGivesZeroPercentAndOtherClientsSeeNotAvailable() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // replace swaps the only quoted "60", the total, for "0".
        ActivityOfflineAssignmentStudents screen = open(PLAIN_TEST.replace("\"60\"", "\"0\""),
                "[" + student("1", "Ann", "Lee", "not filled", null) + "," + student("2", "Raj", "Kumar", "5", null) + "]", "Normal");
        screen.createPdf();
        // A zero total gives 0.00 percent rather than a division error, and the unfilled student
        // ranks below the one with 5; with two students the percentiles are 75.00 and 25.00.
        assertRowsInOrder(pdfText(screen, "Unit Test_2026-12-01.pdf"), "Raj Kumar 5 0.00 75.00 1", "Ann Lee Not Available 0.00 25.00 2");
    }

    static String pdfText(ActivityOfflineAssignmentStudents screen, String fileName) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
        // Polls until exactly one completed download is registered; only its first page is read.
        waitFor(() -> downloads.getCompletedDownloadsCount() == 1);
        ShadowDownloadManager.CompletedDownload download = downloads.getCompletedDownload(0);
        assertEquals(fileName, download.getTitle());
        assertTrue(download.getPath().endsWith("/Download/" + fileName));
        return PdfTextExtractor.getTextFromPage(new PdfReader(download.getPath()), 1);
    }

    static void assertRowsInOrder(String text, String... rows) {
        int at = -1;
        for (String row : rows) {
            // Each row must start strictly after the previous row's first match; indexOf finds
            // first occurrences, and the failure message is the whole page text.
            assertTrue(text, text.indexOf(row) > at);
            at = text.indexOf(row);
        }
    }
}
