/*
 * Runs GarmeNo end to end through the network shell and captures what it prints. The first printed
 * line holds the transaction id, which differs on each run, so the success test compares only the
 * text after it. A failed call prints one line naming the exception.
 */
package com.garmeno.flows;

import com.garmeno.standin.StandInNetwork;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GarmeNoTest {
    private static String start(String... command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInNetwork.shell(new PrintStream(out), command);
        return out.toString();
    }

    @Test
    public void sortIsSignedByTheCounterpartiesAndRecordedByAll() {
        String out = start("Sort", "5", "3", "8", "0", "2", "sig");
        // Participants follow getParticipants: PartyA, which starts the flow, comes first, then
        // PartyB and PartyC, and each must have signed and stored the transaction.
        assertEquals("Output: QuickSortRecState of [O=PartyA, L=London, C=GB, O=PartyB, L=London, C=GB, O=PartyC, L=London, C=GB]\n"
            + "PartyA signed: true, recorded: true\nPartyB signed: true, recorded: true\nPartyC signed: true, recorded: true\n",
            out.substring(out.indexOf('\n') + 1));
    }

    @Test
    public void badCallsFail() {
        assertEquals("Flow failed: net.corda.core.flows.FlowException: Call to Sort must have at least 4 parameters\n",
            start("Sort", "1", "2"));
        assertEquals("Flow failed: net.corda.core.flows.FlowException: Not yet implemented function called\n",
            start("Reverse", "5", "3", "0", "1", "sig"));
        assertEquals("Flow failed: java.lang.NumberFormatException: For input string: \"x\"\n",
            start("Sort", "5", "x", "0", "1", "sig"));
    }
}
