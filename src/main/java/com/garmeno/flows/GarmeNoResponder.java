/*
 * Counterparty side of GarmeNo. It signs the proposed transaction only if it consumes no inputs
 * and has one or more outputs that are all QuickSortRecState. It then waits for the finalised
 * transaction with that same id and records it.
 */
package com.garmeno.flows;

import co.paralleluniverse.fibers.Suspendable;

import com.garmeno.states.QuickSortRecState;

import net.corda.core.contracts.ContractState;
import net.corda.core.crypto.SecureHash;
import net.corda.core.flows.FlowException;
import net.corda.core.flows.FlowLogic;
import net.corda.core.flows.FlowSession;
import net.corda.core.flows.InitiatedBy;
import net.corda.core.flows.ReceiveFinalityFlow;
import net.corda.core.flows.SignTransactionFlow;
import net.corda.core.transactions.SignedTransaction;

import org.jetbrains.annotations.NotNull;

/**
 * Runs once for each session that GarmeNo opens to a counterparty.
 */
@InitiatedBy(GarmeNo.class)
public class GarmeNoResponder extends FlowLogic<Void> {
    private final FlowSession otherPartySession;

    public GarmeNoResponder(final FlowSession otherPartySession) {
        this.otherPartySession = otherPartySession;
    }

    @Suspendable
    @Override
    public Void call() throws FlowException {
        class SignTxFlow extends SignTransactionFlow {
            SignTxFlow(FlowSession otherPartySession) {
                super(otherPartySession);
            }

            @Override
            protected void checkTransaction(@NotNull SignedTransaction stx) {
                if (!stx.getTx().getInputs().isEmpty()) {
                    throw new IllegalArgumentException("Transaction must not consume input states");
                }
                if (stx.getTx().getOutputStates().isEmpty()) {
                    throw new IllegalArgumentException("Transaction must have an output state");
                }
                for (ContractState output : stx.getTx().getOutputStates()) {
                    if (!(output instanceof QuickSortRecState)) {
                        throw new IllegalArgumentException("Output state must be a QuickSortRecState");
                    }
                }
            }

        }
        // The id of the transaction just signed, kept to match what finality later delivers.
        final SecureHash txId = subFlow(new SignTxFlow(otherPartySession)).getId();

        // Passing txId makes ReceiveFinalityFlow accept only the transaction this party signed,
        // not some other one sent over the session.
        subFlow(new ReceiveFinalityFlow(otherPartySession, txId));
        return null;
    }
}
