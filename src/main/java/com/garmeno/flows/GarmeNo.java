/*
 * Sorts integers passed as string arguments, then builds, signs and finalises a transaction with
 * one QuickSortRecState output that every counterparty must sign. The constructor turns the
 * argument list into an array and names the single progress step after the last argument. call
 * parses the numbers and sorts the chosen range in place through quickSortRec and the mutually
 * recursive partition1 and partition2 scans. It then runs CollectSignaturesFlow and FinalityFlow
 * over one session per counterparty. Only the function name "Sort" is handled, and any other name
 * raises a FlowException.
 */
package com.garmeno.flows;

import co.paralleluniverse.fibers.Suspendable;

import com.garmeno.contracts.QuickSortRecContract;
import com.garmeno.states.QuickSortRecState;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import net.corda.core.contracts.Command;
import net.corda.core.flows.CollectSignaturesFlow;
import net.corda.core.flows.FinalityFlow;
import net.corda.core.flows.FlowException;
import net.corda.core.flows.FlowLogic;
import net.corda.core.flows.FlowSession;
import net.corda.core.flows.InitiatingFlow;
import net.corda.core.flows.StartableByRPC;
import net.corda.core.identity.Party;
import net.corda.core.transactions.SignedTransaction;
import net.corda.core.transactions.TransactionBuilder;
import net.corda.core.utilities.ProgressTracker;

// ******************
// * Flow definition
// ******************
@InitiatingFlow
@StartableByRPC
public class GarmeNo extends FlowLogic<Void> {
    private final String[] args;
    private final String function;
    /**
     * Both stay null when the constructor receives null for them.
     */
    private Party notary;
    private List<Party> counterParties;

    /**
     * The tracker's only step, which call marks current once finality has completed.
     */
    private final ProgressTracker.Step sort;
    private final ProgressTracker progressTracker;

    @Override
    public ProgressTracker getProgressTracker() {
        return progressTracker;
    }

    public GarmeNo(final String functionConstructor, final List<String> args,
        final Party notaryConstructor, final List<Party> counterPartiesConstructor) {

        if (notaryConstructor!= null) {
            this.notary = notaryConstructor;
        }
        if (counterPartiesConstructor != null) {
            this.counterParties = counterPartiesConstructor;
        }
        this.function = functionConstructor;
        this.args = args.toArray(new String[0]);

        // The last argument is never parsed as a number and only labels the step; an empty list
        // makes this index -1 and throws.
        String signature = this.args[this.args.length - 1];
        sort = new ProgressTracker.Step("sort/quickSortRec " + signature);
        progressTracker = new ProgressTracker(sort);

    }

    @Suspendable
    private void quickSortRec(final int[] A, final int l, final int r) throws FlowException {
        // Ranges are inclusive at both ends; partition returns q so that [l,q] and [q+1,r] are
        // sorted separately.
        if (l < r) {
            int q = partition(A, l, r);
            quickSortRec(A, l, q);
            quickSortRec(A, q+1, r);
        }
    }

    private int partition(final int[] A, final int l, final int r) {
        // The pivot is the middle element. i and j start one place outside the range, so the first
        // step of each scan lands on l and r.
        int x = A[(l+r)/2];
        int i = l - 1;
        int j = r+1;
        return partition1(A, x, i, j);
    }

    /**
     * Moves j left while A[j] > x, one recursive call per step, then hands over to the left-side
     * scan.
     */
    private int partition1(final int[] A, final int x, final int i, final int j) {
        int j1 = j - 1;

        if (A[j1] > x) {
            return partition1(A, x, i, j1);
        }
        return partition2(A, x, i, j1);
    }

    /**
     * Moves i right while A[i] < x, swaps and resumes the right scan while the pointers have not
     * crossed, and otherwise returns j as the split point. For example, with A=[3,1,2], l=0, r=2
     * and pivot 1, the scans swap to give [1,3,2] and return 0.
     */
    private int partition2(final int[] A, final int x, final int i, final int j) {
        int i1 = i + 1;

        if (A[i1] < x) {
            return partition2(A, x, i1, j);
        }
        if (i1 < j) {
            exchange(A, i1, j);
            return partition1(A, x, i1, j);
        }
        return j;
    }

    private void exchange(final int[] A, final int q, final int i) {
        int tmp = A[q];
        A[q] = A[i];
        A[i] = tmp;
    }

    @Suspendable
    @Override
    public Void call () throws FlowException {
        if ("Sort".equals(this.function)) {
            if (this.args.length < 4) {
                throw new FlowException("Call to Sort must have at least 4 parameters");
            }

            // With args [5,2,9,0,2,sig], A is [5,2,9], l=0 and r=2, and "sig" is the label; four
            // arguments give a single-element array.
            int[] A = new int[args.length -3];
            for (int i=0; i<A.length; i++) {
                A[i] = Integer.parseInt(this.args[i]);
            }

            int l = Integer.parseInt(this.args[A.length]);
            int r = Integer.parseInt(this.args[A.length+1]);

            quickSortRec(A, l, r);

            final TransactionBuilder txBuilder = new TransactionBuilder(notary);

            final QuickSortRecState outputState = new QuickSortRecState(getOurIdentity(), counterParties);
            txBuilder.addOutputState(outputState);

            final List<PublicKey> requiredSigners = new ArrayList<>();
            // Only counterparty keys are required signers; our own signature is added by
            // signInitialTransaction.
            counterParties.forEach(party -> requiredSigners.add(party.getOwningKey()));

            final QuickSortRecContract.Dummy signMe = new QuickSortRecContract.Dummy();
            final Command<QuickSortRecContract.Dummy> command = new Command<>(signMe, requiredSigners);
            txBuilder.addCommand(command);

            SignedTransaction signedTx = getServiceHub().signInitialTransaction(txBuilder);

            final List<FlowSession> sessionList = new ArrayList<>();
            // The same sessions go to both subflows, so each responder first signs and then
            // receives the finalised transaction.
            counterParties.forEach(party -> sessionList.add(initiateFlow(party)));
            try {
                SignedTransaction fullySignedTx = subFlow(new CollectSignaturesFlow(signedTx, sessionList, CollectSignaturesFlow.Companion.tracker()));
                subFlow(new FinalityFlow(fullySignedTx, sessionList));
            }
            catch (FlowException ex) {
                getLogger().error("Error while handling flow " + ex.getMessage());
                // Rethrows with the run id added, so the caller can match the failure to this flow
                // instance.
                throw new FlowException("Error while handling flow " + getRunId() + " " + ex.getMessage());
            }


            progressTracker.setCurrentStep(sort);
            return null;
        }
        throw new FlowException("Not yet implemented function called");
    }
}
