/*
 * Opens the tickets screen for a chosen booking from home and checks which screen follows: an
 * unpaid booking gets a notice that it has no tickets, while a paid one gets a list of six tickets
 * by day whose mystery entry opens nothing, whose other entries open a details page, and whose
 * full-documents button opens the website.
 */
package com.pelriza.FreedomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.pelriza.FreedomApp.Activities.HomeActivity;
import com.pelriza.FreedomApp.Activities.NoTicketsActivity;
import com.pelriza.FreedomApp.Activities.TicketDetailsActivity;
import com.pelriza.FreedomApp.Activities.TicketsActivity;
import com.pelriza.FreedomApp.Model.BookingParticipantActivity;

import org.junit.Test;

public class TicketsTest extends AppTestBase {

    private HomeActivity tickets(int bookingId) throws Exception {
        HomeActivity home = home("alice@example.com", "freedom1");
        select(home, bookingId);
        home.findViewById(R.id.btnTickets).performClick();
        // Polls until the click has queued a next activity on home.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        return home;
    }

    @Test
    public void unpaidBookingsHaveNoTicketsYet() throws Exception {
        // Booking 5001 is expected to be unpaid, so the no-tickets screen shows the not-paid text.
        NoTicketsActivity n = next(tickets(5001), NoTicketsActivity.class);
        assertEquals(n.getString(R.string.no_tickets_not_paid), text(n, R.id.tvNoTickets));
    }

    @Test
    public void ticketsAreListedByDayWithMysteriesMaskedAndOpenDetails() throws Exception {
        TicketsActivity t = next(tickets(5002), TicketsActivity.class);
        assertEquals("My Tickets", text(t, R.id.tvTicketsName));
        ListView list = t.findViewById(R.id.lvwActivities);
        // The list is waited on until it holds six rows before any of them are read.
        idleUntil(() -> list.getAdapter().getCount() == 6);
        assertEquals("both additional actions are kept", 6, list.getAdapter().getCount());
        String[] names = new String[6];
        for (int i = 0; i < 6; i++) names[i] = ((BookingParticipantActivity) list.getAdapter().getItem(i)).getBookingActivity().getActivityName();
        assertEquals("Airport Transfer,Hotel Praha,Beer Tasting,Castle Tour,Mystery Activity,Late Checkout", String.join(",", names));
        assertEquals(30.0, ((BookingParticipantActivity) list.getAdapter().getItem(2)).getBookingActivity().getPriceToClient(), 0.001);
        TextView day = list.getAdapter().getView(0, null, list).findViewById(R.id.tvTicketsDay);
        assertTrue(day.getText().toString().startsWith("Day 1 : "));
        // populateItems creates the row views so that performItemClick can click them.
        shadowOf(list).populateItems();
        // Row 4 is the mystery entry, which must start no activity.
        shadowOf(list).performItemClick(4);
        assertNull("a mystery opens nothing", shadowOf(t).getNextStartedActivity());
        // Row 2, the tasting, opens the details page checked below.
        shadowOf(list).performItemClick(2);
        TicketDetailsActivity d = next(t, TicketDetailsActivity.class);
        assertEquals("Beer Tasting", text(d, R.id.tvTicketDetailTitle));
        assertTrue(text(d, R.id.tvTicketDetailDescription).startsWith("A guided tasting"));
        assertTrue(text(d, R.id.tvTicketDetailWhen).endsWith(" 19:00"));
        assertEquals("Bob Baker", text(d, R.id.tvTicketDetailGroupLeader));
        assertEquals("Karlova 3, Prague", text(d, R.id.tvTicketDetailSiteAddress));
        assertEquals("Jan +420 222 111 222", text(d, R.id.tvTicketDetailContact));
        assertEquals("BT-12", text(d, R.id.tvTicketDetailSupplierRef));
        t.findViewById(R.id.btnFullDocuments).performClick();
        // The button opens the website for this booking, so the address ends with its booking ID
        // 5002.
        assertTrue(websiteOpened().endsWith("&goto=fd&bid=5002"));
    }
}
