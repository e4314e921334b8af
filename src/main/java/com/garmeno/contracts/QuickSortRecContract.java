/*
 * Verifies transactions for QuickSortRecState. verify first demands exactly one Dummy command.
 * Inside requireThat it then demands no consumed inputs, at least one output and only
 * QuickSortRecState outputs, and it throws with the message of the first rule that fails.
 */
package com.garmeno.contracts;

import com.garmeno.states.QuickSortRecState;

import net.corda.core.contracts.Contract;
import net.corda.core.contracts.TypeOnlyCommandData;
import net.corda.core.transactions.LedgerTransaction;

import static net.corda.core.contracts.ContractsDSL.requireSingleCommand;
import static net.corda.core.contracts.ContractsDSL.requireThat;

/** Accepts what GarmeNo builds: one Dummy command, no inputs, and QuickSortRecState outputs only. */
public class QuickSortRecContract implements Contract {

    /**
     * Carries no data, so only its class marks the command.
     */
    public static class Dummy extends TypeOnlyCommandData {
    }

    @Override
    public void verify(final LedgerTransaction tx) {
        // Fails when the transaction has no Dummy command or has several; commands of other types
        // are ignored.
        requireSingleCommand(tx.getCommands(), Dummy.class);
        requireThat(require -> {
            require.using("Transaction must not consume input states", tx.getInputs().isEmpty());
            require.using("Transaction must have an output state", !tx.getOutputs().isEmpty());
            require.using("Output state must be a QuickSortRecState",
                tx.getOutputStates().stream().allMatch(QuickSortRecState.class::isInstance));
            return null;
        });
    }
}
