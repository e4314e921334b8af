// Stand-in for a Corda 4 network and shell (no node runs on Java 17): a node's plumbing around MockServices.
package com.garmeno.standin;

import com.garmeno.flows.GarmeNo;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;

import net.corda.core.flows.*;
import net.corda.core.identity.*;
import net.corda.core.internal.*;
import net.corda.core.node.*;
import net.corda.core.transactions.SignedTransaction;
import net.corda.core.utilities.UntrustworthyData;
import net.corda.testing.core.TestIdentity;
import net.corda.testing.node.MockServices;

import static net.corda.core.utilities.KotlinUtilsKt.getOrThrow;

public class StandInNetwork {
    static {
        net.corda.core.serialization.internal.SerializationEnvironmentKt.setNodeSerializationEnv(
            net.corda.coretesting.internal.InternalSerializationTestHelpersKt.createTestSerializationEnv());
    }

    public final Party notary = new TestIdentity(new CordaX500Name("Notary", "London", "GB")).getParty();
    public final Map<Party, MockServices> nodes = new LinkedHashMap<>();
    private final Phaser running = new Phaser(1);

    public StandInNetwork() {
        TestIdentity[] identities = Arrays.stream(new String[] {"PartyA", "PartyB", "PartyC"})
            .map(name -> new TestIdentity(new CordaX500Name(name, "London", "GB"))).toArray(TestIdentity[]::new);
        NetworkParameters parameters = net.corda.testing.common.internal.ParametersUtilitiesKt.testNetworkParameters(
            Collections.singletonList(new NotaryInfo(notary, false)), 4, Instant.now());
        for (TestIdentity identity : identities) {
            nodes.put(identity.getParty(), new MockServices(
                Arrays.asList("com.garmeno.contracts", "com.garmeno.states", "com.garmeno.flows"), identity, parameters, identities));
        }
    }

    public static void main(String[] command) {
        shell(System.out, command);
    }

    public static void shell(java.io.PrintStream out, String... command) {
        StandInNetwork network = new StandInNetwork();
        List<Party> parties = new ArrayList<>(network.nodes.keySet());
        try {
            network.run(parties.get(0), new GarmeNo(command[0], Arrays.asList(command).subList(1, command.length),
                network.notary, parties.subList(1, 3)));
        } catch (Exception e) {
            out.println("Flow failed: " + e);
            return;
        }
        SignedTransaction tx = network.nodes.get(parties.get(0)).getValidatedTransactions().track().getSnapshot().get(0);
        out.println("Transaction " + tx.getId());
        tx.getTx().getOutputStates().forEach(output ->
            out.println("Output: " + output.getClass().getSimpleName() + " of " + output.getParticipants()));
        network.nodes.forEach((party, node) -> out.println(party.getName().getOrganisation() + " signed: " + tx.getSigs()
            .stream().anyMatch(sig -> sig.getBy().equals(party.getOwningKey())) + ", recorded: "
            + (node.getValidatedTransactions().getTransaction(tx.getId()) != null)));
    }

    /** Returns once the flow and every responder it started have ended. */
    public <T> T run(Party party, FlowLogic<T> flow) {
        CompletableFuture<T> result = start(party, flow, new ArrayList<>());
        running.arriveAndAwaitAdvance();
        return getOrThrow(result, null);
    }

    private <T> CompletableFuture<T> start(Party me, FlowLogic<T> flow, List<Session> sessions) {
        CompletableFuture<T> result = new CompletableFuture<>();
        StateMachineRunId id = StateMachineRunId.Companion.createRandom();
        running.register();
        // Also the flow's ServiceHubCoreInternal: MockServices with a network map and a resolver that fetches nothing.
        flow.setStateMachine((FlowStateMachine<?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
            FlowStateMachine.class, ServiceHubCoreInternal.class, net.corda.core.node.services.NetworkMapCache.class, TransactionsResolver.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getServiceHub": case "getNetworkMapCache": case "createTransactionsResolver": return proxy;
                    case "getTelemetryService": return new net.corda.core.internal.telemetry.TelemetryServiceImpl();
                    case "getNodeByLegalIdentity": return nodes.get(args[0]).getMyInfo();
                    case "getOurIdentity": return me;
                    case "getLogger": return org.slf4j.LoggerFactory.getLogger(flow.getClass());
                    case "getId": return id;
                    case "subFlow":
                        ((FlowLogic<?>) args[1]).setStateMachine((FlowStateMachine<?>) proxy);
                        return ((FlowLogic<?>) args[1]).call();
                    case "initiateFlow": return initiate(me, (Party) args[1], flow.getClass(), sessions);
                    // Calls that MockServices cannot answer return null here, whereas in Corda the
                    // node's flow state machine serves them.
                    default: return method.getDeclaringClass().isInstance(nodes.get(me))
                        ? MethodHandles.publicLookup().unreflect(method).bindTo(nodes.get(me)).invokeWithArguments(args) : null;
                }
            }));
        new Thread(() -> {
            CompletableFuture<Object> end = new CompletableFuture<>();
            try {
                result.complete(flow.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
                if (e instanceof FlowException) {
                    end.completeExceptionally(e);
                }
            }
            end.completeExceptionally(new UnexpectedFlowEndException("Counterparty flow on " + me + " has ended"));
            sessions.forEach(session -> session.peer.inbox.add(end));
            running.arriveAndDeregister();
        }).start();
        return result;
    }

    private Session initiate(Party me, Party other, Class<?> initiator, List<Session> sessions) throws Exception {
        Class<?> responder = ((net.corda.node.internal.cordapp.CordappProviderInternal) nodes.get(other)
            .getCordappProvider()).getCordapps().stream().flatMap(cordapp -> cordapp.getInitiatedFlows().stream())
            .filter(flow -> flow.getAnnotation(InitiatedBy.class).value() == initiator).findFirst().get();
        Session ours = new Session(other);
        ours.peer = new Session(me);
        ours.peer.peer = ours;
        sessions.add(ours);
        start(other, (FlowLogic<?>) responder.getConstructor(FlowSession.class).newInstance(ours.peer),
            Collections.singletonList(ours.peer));
        return ours;
    }

    private static class Session extends FlowSession {
        private final Party counterparty;
        private final BlockingQueue<Future<?>> inbox = new LinkedBlockingQueue<>();
        private Session peer;

        Session(Party counterparty) { this.counterparty = counterparty; }
        public Destination getDestination() { return counterparty; }
        public Party getCounterparty() { return counterparty; }
        public FlowInfo getCounterpartyFlowInfo(boolean maySkipCheckpoint) { return getCounterpartyFlowInfo(); }
        /**
         * Always throws here, whereas in Corda it returns the counterparty's flow version and app
         * name.
         */
        public FlowInfo getCounterpartyFlowInfo() { throw new UnsupportedOperationException(); }
        /**
         * The maySkipCheckpoint flag is ignored, since nothing is checkpointed here.
         */
        public void send(Object payload, boolean maySkipCheckpoint) { send(payload); }
        public void send(Object payload) { peer.inbox.add(CompletableFuture.completedFuture(payload)); }
        public <R> UntrustworthyData<R> receive(Class<R> type, boolean maySkipCheckpoint) { return receive(type); }
        /** Throws the FlowException that ended the other side, as a node does. */
        public <R> UntrustworthyData<R> receive(Class<R> type) {
            return new UntrustworthyData<>(type.cast(getOrThrow(com.google.common.util.concurrent.Uninterruptibles.takeUninterruptibly(inbox), null)));
        }
        public <R> UntrustworthyData<R> sendAndReceive(Class<R> type, Object payload, boolean maySkip) { return sendAndReceive(type, payload); }
        public <R> UntrustworthyData<R> sendAndReceive(Class<R> type, Object payload) {
            send(payload);
            return receive(type);
        }
        /**
         * Does nothing here, whereas in Corda close ends the session.
         */
        public void close() { }
    }
}
