/*
 * Records who started a sort and who signed it. getParticipants joins the two fields into one
 * list, initiator first, which is the set of parties to the transaction.
 */
package com.garmeno.states;

import com.garmeno.contracts.QuickSortRecContract;

import java.util.ArrayList;
import java.util.List;

import net.corda.core.contracts.BelongsToContract;
import net.corda.core.contracts.ContractState;
import net.corda.core.identity.AbstractParty;
import net.corda.core.identity.Party;

/** Records a Sort call: the party that started GarmeNo and the counterparties that signed it. */
@BelongsToContract(QuickSortRecContract.class)
public class QuickSortRecState implements ContractState {
    private final Party initiator;
    private final List<Party> counterParties;

    public QuickSortRecState(final Party initiator, final List<Party> counterParties) {
        this.initiator = initiator;
        this.counterParties = counterParties;
    }

    public Party getInitiator() {
        return initiator;
    }

    public List<Party> getCounterParties() {
        return counterParties;
    }

    @Override
    public List<AbstractParty> getParticipants() {
        // Copying first keeps add(0, …) off the caller's list, which may be immutable, as
        // Collections.emptyList is in the test; initiator A with [B, C] gives [A, B, C].
        final List<AbstractParty> participants = new ArrayList<>(counterParties);
        participants.add(0, initiator);
        return participants;
    }
}
