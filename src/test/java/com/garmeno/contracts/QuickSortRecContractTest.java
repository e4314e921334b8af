/*
 * Checks the contract with Corda's ledger DSL. One transaction holds a QuickSortRecState output,
 * and each tweak adds one flaw to a copy that must fail with the named message. Once given the
 * Dummy command, the transaction itself must verify, since changes inside a tweak do not reach the
 * outer transaction.
 */
package com.garmeno.contracts;

import com.garmeno.states.QuickSortRecState;

import java.util.Collections;
import java.util.List;

import net.corda.core.contracts.ContractState;
import net.corda.core.identity.AbstractParty;
import net.corda.testing.contracts.DummyContract;
import net.corda.testing.core.TestIdentity;
import net.corda.testing.node.MockServices;

import org.junit.Test;

import static net.corda.testing.node.NodeTestUtils.ledger;

public class QuickSortRecContractTest {
    /**
     * A state of another type, placed beside a valid output to break the rule that all outputs are
     * QuickSortRecState.
     */
    public static class OtherState implements ContractState {
        @Override
        public List<AbstractParty> getParticipants() {
            return Collections.emptyList();
        }
    }

    @Test
    public void contractAcceptsOnlyWhatGarmeNoBuilds() {
        String contract = QuickSortRecContract.class.getName();
        TestIdentity party = TestIdentity.fresh("PartyA");
        QuickSortRecState state = new QuickSortRecState(party.getParty(), Collections.emptyList());
        ledger(new MockServices(Collections.singletonList("com.garmeno.contracts"), party.getName()), l -> {
            l.transaction(tx -> {
                tx.output(contract, state);
                // The Dummy command is not added yet, so with only this foreign command there is
                // no Dummy and requireSingleCommand fails.
                tx.tweak(t -> {
                    t.command(party.getPublicKey(), new DummyContract.Commands.Create());
                    return t.failsWith("QuickSortRecContract.Dummy command");
                });
                tx.command(party.getPublicKey(), new QuickSortRecContract.Dummy());
                tx.tweak(t -> {
                    t.input(contract, state);
                    return t.failsWith("must not consume input states");
                });
                tx.tweak(t -> {
                    t.output(contract, new OtherState());
                    return t.failsWith("must be a QuickSortRecState");
                });
                // Passes because the outer transaction keeps only the Dummy command and the one
                // valid output.
                return tx.verifies();
            });
            return null;
        });
    }
}
