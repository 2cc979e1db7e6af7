/*
 * Checks the payments list and payment-details screens for the booker of a booking and for someone
 * who only attends one. shown reads a text or "-" when its view is hidden, so a hidden button and
 * empty text differ. payments selects a booking on the home screen, opens the list and waits for
 * the expected row count with a loaded first row; row builds a row through the adapter; details
 * opens the details screen for one row. The non-booker test first opens the tickets screen for
 * both bookings, then expects the payments button to skip the list.
 */
package com.pelriza.FreedomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelriza.FreedomApp.Activities.HomeActivity;
import com.pelriza.FreedomApp.Activities.NoTicketsActivity;
import com.pelriza.FreedomApp.Activities.PaymentDetailsActivity;
import com.pelriza.FreedomApp.Activities.PaymentsActivity;
import com.pelriza.FreedomApp.Activities.TicketsActivity;

import org.junit.Test;

public class PaymentsTest extends AppTestBase {

    private static String shown(View v, int id) {
        TextView tv = v.findViewById(id);
        // "-" marks a hidden view, so an assertion can tell it apart from a visible empty text.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "-";
    }

    private static String shown(android.app.Activity a, int id) {
        // Searches the whole window through the decor view, so any view on the screen can be read.
        return shown(a.getWindow().getDecorView(), id);
    }

    private PaymentsActivity payments(HomeActivity home, int bookingId, int rows) throws Exception {
        select(home, bookingId);
        home.findViewById(R.id.btnPayments).performClick();
        PaymentsActivity p = next(home, PaymentsActivity.class);
        ListView list = p.findViewById(R.id.lvwPayments);
        // Waits for the row count and for the first row to leave "tba", the name an open place
        // shows, so names are not read before they arrive.
        idleUntil(() -> list.getAdapter().getCount() == rows && !"tba".equals(shown(list.getAdapter().getView(0, null, list), R.id.tvPaymentDueName)));
        return p;
    }

    private static View row(PaymentsActivity p, int position) {
        ListView list = p.findViewById(R.id.lvwPayments);
        // A null convertView makes the adapter build a fresh row on each call instead of reusing
        // one.
        return list.getAdapter().getView(position, null, list);
    }

    private PaymentDetailsActivity details(PaymentsActivity p, int position) throws Exception {
        row(p, position).findViewById(R.id.btnPaymentDueMoreDetails).performClick();
        PaymentDetailsActivity d = next(p, PaymentDetailsActivity.class);
        settle();
        return d;
    }

    @Test
    public void theBookerSeesEachPlaceOwedOrPaidAndItsDetails() throws Exception {
        PaymentsActivity p = payments(home("alice@example.com", "freedom1"), 5001, 3);
        assertEquals("Alice Archer", shown(row(p, 0), R.id.tvPaymentDueName));
        assertEquals("Paid in full", shown(row(p, 0), R.id.tvPaymentOwes));
        assertEquals("Bob Baker", shown(row(p, 1), R.id.tvPaymentDueName));
        assertEquals("£240.00 owed", shown(row(p, 1), R.id.tvPaymentOwes));
        // The third place has nobody in it and shows "tba".
        assertEquals("tba", shown(row(p, 2), R.id.tvPaymentDueName));
        PaymentDetailsActivity d = details(p, 1);
        // Owed amount example: £340.00 total less £100.00 paid gives £240.00.
        assertEquals("£240.00", shown(d, R.id.tvAmount));
        assertEquals("outstanding", shown(d, R.id.tvOutstanding));
        assertEquals("£340.00", shown(d, R.id.tvTotalCost));
        assertEquals("£100.00", shown(d, R.id.tvAmountPaid));
        assertTrue(shown(d, R.id.tvDateDue).matches("\\d\\d/\\d\\d/\\d{4}"));
        d.findViewById(R.id.btnMakePayment).performClick();
        // The payment link ends with the selected booking's id.
        assertTrue(websiteOpened().endsWith("&goto=mp&bid=5001"));
    }

    @Test
    public void aProvisionalBookingCannotBePaidYet() throws Exception {
        PaymentDetailsActivity d = details(payments(home("alice@example.com", "freedom1"), 5004, 1), 0);
        assertEquals("£450.00", shown(d, R.id.tvAmount));
        // A provisional booking hides the pay button, which shown reports as "-".
        assertEquals("-", shown(d, R.id.btnMakePayment));
        assertTrue(shown(d, R.id.tvPaymentDetailsNote).startsWith("This is a provisional booking"));
    }

    @Test
    public void aNonBookerGoesStraightToTheirOwnPayment() throws Exception {
        HomeActivity home = home("alice@example.com", "freedom1");
        select(home, 5001);
        home.findViewById(R.id.btnTickets).performClick();   // learns the booking's participants first
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        next(home, NoTicketsActivity.class);
        select(home, 5002);
        home.findViewById(R.id.btnTickets).performClick();
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Booking 5002 leads to the tickets screen, whereas 5001 led to the no-tickets screen.
        next(home, TicketsActivity.class);
        home.findViewById(R.id.btnPayments).performClick();
        // For this booking the payments button opens the user's own payment details directly, not
        // the list.
        PaymentDetailsActivity d = next(home, PaymentDetailsActivity.class);
        idleUntil(() -> "£275.00".equals(shown(d, R.id.tvTotalCost)));
        assertEquals("nothing owed", shown(d, R.id.tvOutstanding));
        assertEquals("You can no longer make payments as the balance has now been paid", shown(d, R.id.tvPaymentDetailsNote));
    }
}
