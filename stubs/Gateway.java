// Stand-in for the IM vendor's gateway (registrar, instance host, CIR socket) for local runs and tests;
// not the real service; state in memory, or kept in a file with --state.
//
// It answers the protocol of shared/PROTOCOL.md from its own model: the master accounts given on the
// command line (or addUser), the instances registered under them (each one an IM user named by service
// and login, with presence, roster, subscriptions and conversations), one event queue per instance that
// polls drain, and the opaque data kept by 211/212. Every HTTP request is one POST whose body is one
// chunk; it may come through the client's HTTP proxy setting ("POST http://rs.example HTTP/1.1"), so the
// host does not matter: the chunk type tells registrar requests (100-102) from instance requests (200-213).
//
//   java stubs/Gateway.java --port 8480 --cir 8481 --user alice:secret --user bob:secret [--host 127.0.0.1] [--state FILE]
//   client: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8480

import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public class Gateway {
    /** Host name announced in chunk 3; the client reaches it through the same HTTP proxy setting. */
    static final String INSTANCE_HOST = "im.example";
    /** A 250 reply stays below this size (the client reads chunk lengths as signed shorts). */
    static final int MAX_REPLY = 32000;
    static final String[] SERVICES = {"ICQ", "AOL", "MSN", "Yahoo"};

    private final String host;
    private final Map<String, String> masters = new LinkedHashMap<>();     // login -> password
    private final Map<String, Instance> instances = new LinkedHashMap<>(); // hex key -> instance
    private final Map<String, byte[]> stored = new HashMap<>();            // hex key + "/" + name -> 211 data
    private final Set<CirLink> links = new HashSet<>();
    private long nextPendingId = 1;
    private int nextId = 1;                                                 // for the "g", "c" and "m" ids
    private ServerSocket httpServer, cirServer;
    private final List<Thread> acceptors = new ArrayList<>();
    private int httpPort, cirPort;
    private Instance replying;
    private File state;                                                     // --state: kept across restarts                                              // the instance a 250 is being made for

    // All of the model is guarded by this object's lock.

    public Gateway(String host) {
        this.host = host;
    }

    public synchronized void addUser(String login, String password) {
        masters.put(login, password);
    }

    /** Listens for HTTP and CIR connections; port 0 picks a free one. */
    public void start(int httpPort, int cirPort) throws IOException {
        ServerSocket http, cir;
        synchronized (this) {
            if (httpServer != null) {
                throw new IllegalStateException("already started");
            }
            http = listen(httpPort);
            try {
                cir = listen(cirPort);
            } catch (IOException e) {
                http.close();
                throw e;
            }
            httpServer = http;
            cirServer = cir;
            this.httpPort = http.getLocalPort();
            this.cirPort = cir.getLocalPort();
        }
        Thread a = spawn("gateway-http", () -> acceptLoop(http, s -> spawn("gateway-http-conn", () -> serveHttp(s))));
        Thread b = spawn("gateway-cir", () -> acceptLoop(cir, s -> spawn("gateway-cir-conn", () -> serveCir(s))));
        synchronized (this) {
            acceptors.addAll(List.of(a, b));
        }
        log("HTTP on " + host + ":" + this.httpPort + ", CIR on " + host + ":" + this.cirPort);
    }

    public synchronized int httpPort() {
        return httpPort;
    }

    public synchronized int cirPort() {
        return cirPort;
    }

    /** Closes the listeners and the open CIR sockets; all accounts and queues stay for a later start. */
    public void stop() {
        List<Closeable> open;
        List<Thread> threads;
        synchronized (this) {
            threads = new ArrayList<>(acceptors);
            acceptors.clear();
            open = new ArrayList<>(links);
            open.add(httpServer);
            open.add(cirServer);
            links.clear();
            httpServer = cirServer = null;
        }
        for (Closeable c : open) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        for (Thread t : threads) { // a port is free only once its accept() has returned
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log("stopped");
    }

    /** Keeps the instances, their rosters and the stored data in that file, reading what it holds first. */
    @SuppressWarnings("unchecked")
    public synchronized void keepState(File file) throws IOException, ClassNotFoundException {
        state = file;
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                instances.putAll((Map<String, Instance>) in.readObject());
                stored.putAll((Map<String, byte[]>) in.readObject());
                nextId = in.readInt();
                nextPendingId = in.readLong();
            }
            for (Instance in : instances.values()) {
                in.queue = new ArrayList<>();
            }
        }
    }

    private void save() {
        if (state != null) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(state))) {
                out.writeObject(instances);
                out.writeObject(stored);
                out.writeInt(nextId);
                out.writeLong(nextPendingId);
            } catch (IOException e) {
                log("cannot save the state: " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8480, cir = 8481;
        String host = "127.0.0.1", state = null;
        List<String> users = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length) {
                usage("missing value for " + args[i]);
            }
            String value = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(value);
                case "--cir" -> cir = Integer.parseInt(value);
                case "--host" -> host = value;
                case "--state" -> state = value;
                case "--user" -> {
                    if (value.indexOf(':') <= 0) {
                        usage("--user wants login:password");
                    }
                    users.add(value);
                }
                default -> usage("unknown option " + args[i]);
            }
        }
        Gateway gateway = new Gateway(host);
        for (String user : users) {
            int colon = user.indexOf(':');
            gateway.addUser(user.substring(0, colon), user.substring(colon + 1));
        }
        if (state != null) {
            gateway.keepState(new File(state));
        }
        gateway.start(port, cir);
        log("master accounts: " + users.stream().map(u -> u.substring(0, u.indexOf(':'))).toList());
        new CountDownLatch(1).await(); // serve until killed
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: java stubs/Gateway.java [--port 8480] [--cir 8481] [--host 127.0.0.1] [--state FILE]"
                + " --user login:password ...");
        System.exit(2);
    }

    // ---- model ----

    private static final class Instance implements Serializable {
        final byte[] key;
        final String hex, master, login, password, label;
        final int service;
        int presence, state;                                          // 0..4; 0 disconnected, 2 online
        final List<Group> groups = new ArrayList<>();
        final Map<String, String> contacts = new LinkedHashMap<>();   // login -> nickname
        final Set<String> allowed = new HashSet<>(), denied = new HashSet<>(); // subscription answers
        final Map<String, String> conversations = new LinkedHashMap<>(); // conversation id -> peer login
        final Set<String> readIds = new LinkedHashSet<>();
        String charset;
        transient List<Event> queue = new ArrayList<>();
        long delivered;                                               // events delivered so far: the state id

        Instance(byte[] key, String master, int service, String login, String password, String label) {
            this.key = key;
            this.hex = hex(key);
            this.master = master;
            this.service = service;
            this.login = login;
            this.password = password;
            this.label = label;
        }

        Group group(String id) {
            for (Group g : groups) {
                if (g.id.equals(id)) {
                    return g;
                }
            }
            return null;
        }

        /** A contact in no group leaves the roster. */
        void prune() {
            contacts.keySet().removeIf(c -> groups.stream().noneMatch(g -> g.members.contains(c)));
        }

        @Override
        public String toString() {
            return SERVICES[service] + ":" + login + " of " + master;
        }
    }

    private static final class Group implements Serializable {
        final String id;
        String name;
        final Set<String> members = new LinkedHashSet<>();

        Group(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A queued event; {@code delivered} runs once a 250 has carried it. */
    private record Event(Chunk chunk, Runnable delivered) {
    }

    private String newId(String prefix) {
        return prefix + nextId++;
    }

    /** The IM user named by service and login, if an instance on the stand-in is that user. */
    private Instance find(int service, String login) {
        for (Instance in : instances.values()) {
            if (in.service == service && in.login.equals(login)) {
                return in;
            }
        }
        return null;
    }

    /** The master whose hash SHA-1("registrar" + LOGIN + password) this is, or null. */
    private String master(byte[] hash) {
        for (Map.Entry<String, String> m : masters.entrySet()) {
            if (Arrays.equals(sha1("registrar" + m.getKey().toUpperCase(Locale.ROOT) + m.getValue()), hash)) {
                return m.getKey();
            }
        }
        return null;
    }

    /** Presence of {@code login} as {@code viewer} sees it: invisible, unknown or denying users look offline. */
    private int seen(Instance viewer, String login) {
        Instance other = find(viewer.service, login);
        if (other == null || other.presence == 4 || other.denied.contains(viewer.login)) {
            return 0;
        }
        return other.presence;
    }

    /** The conversation of {@code in} with {@code peer}, created when there is none yet. */
    private String conversation(Instance in, String peer) {
        for (Map.Entry<String, String> c : in.conversations.entrySet()) {
            if (c.getValue().equals(peer)) {
                return c.getKey();
            }
        }
        String id = newId("c");
        in.conversations.put(id, peer);
        return id;
    }

    private void queue(Instance in, Chunk event) {
        queue(in, List.of(event));
    }

    private void queue(Instance in, List<Chunk> events) {
        for (Chunk e : events) {
            in.queue.add(new Event(e, null));
        }
        check(in);
    }

    /** Tells the CIR sockets watching the instance that it has something new. */
    private void check(Instance in) {
        if (in == replying) {
            return;
        }
        for (CirLink link : links) {
            if (link.watched.contains(in.hex)) {
                link.send("CHECK " + in.hex);
            }
        }
    }

    /** Sends a 17 with this user's presence to every instance that has the user in its roster. */
    private void tellWatchers(Instance user) {
        for (Instance viewer : instances.values()) {
            if (viewer.service == user.service && viewer.contacts.containsKey(user.login)) {
                queue(viewer, contactEvent(viewer, user.login));
            }
        }
    }

    // ---- events ----

    private static Chunk result(int code) {
        return Chunk.num(2, code, 2);
    }

    private Chunk contactEvent(Instance viewer, String login) {
        return new Chunk(17, Chunk.str(10, login), Chunk.str(13, viewer.contacts.getOrDefault(login, login)),
                Chunk.num(9, seen(viewer, login), 1));
    }

    private static Chunk groupEvent(Group g, String member) {
        return member == null ? new Chunk(15, Chunk.str(11, g.id), Chunk.str(14, g.name))
                : new Chunk(15, Chunk.str(11, g.id), Chunk.str(14, g.name), Chunk.str(10, member));
    }

    private static Chunk leftEvent(String login, Group g) {
        return new Chunk(18, Chunk.str(10, login), Chunk.str(11, g.id));
    }

    private static Chunk status(String messageId, int status) {
        return new Chunk(42, Chunk.str(40, messageId), Chunk.num(41, status, 1));
    }

    private Chunk info(Instance in) {
        return new Chunk(31, new Chunk(1, in.key), Chunk.str(29, in.label), Chunk.str(3, INSTANCE_HOST),
                Chunk.str(39, host + ":" + cirPort), Chunk.num(30, in.service, 1));
    }

    // ---- requests ----

    synchronized Chunk handle(Chunk req) throws BadRequest {
        Chunk reply = switch (req.type) {
            case 100 -> login(req);
            case 101 -> create(req);
            case 102 -> remove(req);
            case 211 -> setData(req);
            case 212 -> getData(req);
            case 200, 201, 202, 213 -> notifyRequest(req);
            case 203, 204, 205, 206, 207, 208, 209 -> change(req);
            default -> throw new BadRequest("unknown request type " + req.type);
        };
        save();
        return reply;
    }

    private Chunk login(Chunk req) throws BadRequest {
        String master = master(req.need(28).bytes());
        Chunk client = req.get(45);
        log("100 login " + (master == null ? "(unknown user or wrong password)" : master)
                + (client == null ? "" : ", client " + client.text()));
        if (master == null) {
            return new Chunk(150, result(2));
        }
        List<Chunk> reply = new ArrayList<>(List.of(result(0)));
        for (Instance in : instances.values()) {
            if (in.master.equals(master)) {
                reply.add(info(in));
            }
        }
        return new Chunk(150, reply);
    }

    private Chunk create(Chunk req) throws BadRequest {
        String master = master(req.need(28).bytes());
        String login = req.need(29).text();
        int service = req.need(30).u8();
        String password = req.get(10) == null ? "" : req.get(10).text();
        String label = req.get(38) == null ? login : req.get(38).text();
        int result = 0;
        if (master == null) {
            result = 2;
        } else if (service >= SERVICES.length || login.isEmpty()) {
            result = 1;
        } else {
            for (Instance in : instances.values()) {
                if (in.master.equals(master) && in.service == service && in.login.equals(login)) {
                    result = 4;
                }
            }
        }
        log("101 create instance " + login + " service " + service + " label " + label + " for "
                + (master == null ? "(unknown master)" : master) + " -> " + result);
        if (result != 0) {
            return new Chunk(151, result(result));
        }
        Instance in = new Instance(sha1(master + "\n" + service + "\n" + login), master, service, login, password, label);
        in.groups.add(new Group(newId("g"), "General"));
        instances.put(in.hex, in);
        return new Chunk(151, result(0), info(in));
    }

    private Chunk remove(Chunk req) throws BadRequest {
        String master = master(req.need(28).bytes());
        Instance in = instances.get(hex(req.need(1).bytes()));
        int result = master == null ? 2 : in == null || !in.master.equals(master) ? 4 : 0;
        log("102 remove instance " + (in == null ? hex(req.need(1).bytes()) : in) + " -> " + result);
        if (result == 0) {
            instances.remove(in.hex);
            for (CirLink link : links) {
                link.watched.remove(in.hex);
            }
            tellWatchers(in); // the user is gone: contacts now see it offline
        }
        return new Chunk(152, result(result));
    }

    private Chunk setData(Chunk req) throws BadRequest {
        String name = req.need(33).text();
        Chunk data = req.get(34);
        byte[] bytes = data == null ? new byte[0] : data.bytes();
        stored.put(hex(req.need(1).bytes()) + "/" + name, bytes);
        log("211 set data " + name + ", " + bytes.length + " bytes");
        return new Chunk(252, Chunk.str(33, name), result(0));
    }

    private Chunk getData(Chunk req) throws BadRequest {
        String name = req.need(33).text();
        byte[] data = stored.get(hex(req.need(1).bytes()) + "/" + name);
        log("212 get data " + name + " -> " + (data == null ? "nothing stored" : data.length + " bytes"));
        return data == null ? new Chunk(253, Chunk.str(33, name), result(2))
                : new Chunk(253, Chunk.str(33, name), result(0), new Chunk(34, data));
    }

    /** 200, 201, 202 and 213: apply, then reply 250 with what is queued for the instance. */
    private Chunk notifyRequest(Chunk req) throws BadRequest {
        Instance in = instances.get(hex(req.need(1).bytes()));
        if (in == null) {
            log(req.type + " for an unknown instance -> 250 result 1");
            return new Chunk(250, result(1));
        }
        replying = in; // what is queued for it now goes with this reply: no CHECK for it
        String what;
        try {
            what = switch (req.type) {
                case 200 -> poll(in, req);
                case 201 -> presence(in, req);
                case 202 -> send(in, req);
                default -> open(in, req);
            };
        } finally {
            replying = null;
        }
        Chunk reply = notifyState(in);
        log(req.type + " " + what + " for " + in + " -> 250 with " + (reply.kids.size() - 2) + " events");
        return reply;
    }

    private String poll(Instance in, Chunk req) throws BadRequest {
        StringBuilder what = new StringBuilder("poll");
        for (Chunk c : req.kids) {
            switch (c.type) {
                case 40 -> in.readIds.add(c.text());
                case 43 -> {
                    queueRoster(in);
                    what.append(", roster");
                }
                case 44 -> in.charset = c.text();
                case 4 -> {
                    if (Arrays.equals(c.bytes(), new byte[c.bytes().length])) { // a new client session
                        queue(in, List.of(Chunk.num(7, in.state, 1), Chunk.num(9, in.presence, 1)));
                    }
                }
                case 25, 26 -> {
                    String login = c.need(10).text();
                    subscription(in, login, c.type == 25);
                    what.append(c.type == 25 ? ", allow " : ", deny ").append(login);
                }
                default -> {
                    // 1 key, 5 pending ids the client still awaits
                }
            }
        }
        return what.toString();
    }

    private void queueRoster(Instance in) {
        List<Chunk> events = new ArrayList<>();
        for (Group g : in.groups) {
            events.add(groupEvent(g, null));
        }
        for (String login : in.contacts.keySet()) { // contacts before memberships
            events.add(contactEvent(in, login));
        }
        for (Group g : in.groups) {
            for (String login : g.members) {
                events.add(groupEvent(g, login));
            }
        }
        queue(in, events);
    }

    /** The answer to a subscription request from {@code login}; a denied contact sees this user offline. */
    private void subscription(Instance in, String login, boolean allow) {
        (allow ? in.denied : in.allowed).remove(login);
        (allow ? in.allowed : in.denied).add(login);
        Instance other = find(in.service, login);
        if (other != null && other.contacts.containsKey(in.login)) {
            queue(other, contactEvent(other, in.login));
        }
    }

    private String presence(Instance in, Chunk req) throws BadRequest {
        int presence = req.need(9).u8();
        if (presence > 4) {
            throw new BadRequest("presence " + presence);
        }
        for (Chunk c : req.kids) {
            if (c.type == 40) {
                in.readIds.add(c.text());
            }
        }
        in.presence = presence;
        in.state = presence == 0 ? 0 : 2;
        queue(in, List.of(Chunk.num(7, in.state, 1), Chunk.num(9, presence, 1)));
        tellWatchers(in);
        return "presence " + presence;
    }

    private String open(Instance in, Chunk req) throws BadRequest {
        String login = req.need(10).text();
        String id = conversation(in, login);
        queue(in, new Chunk(36, Chunk.str(35, id), Chunk.str(10, login),
                Chunk.str(13, in.contacts.getOrDefault(login, login))));
        return "open conversation " + id + " with " + login;
    }

    private String send(Instance in, Chunk req) throws BadRequest {
        String conversation = req.need(35).text(), clientId = req.need(40).text();
        byte[] text = req.need(22).bytes(); // relayed as is
        String peer = in.conversations.get(conversation);
        Instance to = peer == null ? null : find(in.service, peer);
        if (to == null) {
            queue(in, status(clientId, 2));
            return "message " + clientId + " in " + conversation + " (no such user: failed)";
        }
        String senderKey = in.hex;
        Chunk message = new Chunk(23, Chunk.str(35, conversation(to, in.login)), new Chunk(22, text),
                Chunk.str(10, in.login), Chunk.num(21, 0, 1), Chunk.str(40, newId("m")),
                Chunk.num(20, System.currentTimeMillis() / 1000, 4));
        queue(in, status(clientId, 0));
        to.queue.add(new Event(message, () -> {
            Instance sender = instances.get(senderKey);
            if (sender != null) {
                queue(sender, status(clientId, 1));
            }
        }));
        check(to);
        return "message " + clientId + " to " + peer;
    }

    /** The 250 reply: drains the queue (as much as fits), the state id counts the events delivered. */
    private Chunk notifyState(Instance in) {
        List<Chunk> kids = new ArrayList<>(List.of(result(0), Chunk.num(4, 0, 8)));
        List<Runnable> delivered = new ArrayList<>();
        int size = 4 + 2 + 4 + 8 + 4, n = 0;
        for (Event e : in.queue) {
            int more = 4 + e.chunk().size();
            if (n > 0 && size + more > MAX_REPLY) {
                break; // the rest goes with the next poll, whose state id differs again
            }
            size += more;
            kids.add(e.chunk());
            if (e.delivered() != null) {
                delivered.add(e.delivered());
            }
            n++;
        }
        in.queue.subList(0, n).clear();
        in.delivered += n;
        kids.set(1, Chunk.num(4, in.delivered, 8));
        if (!in.queue.isEmpty()) {
            check(in);
        }
        delivered.forEach(Runnable::run);
        return new Chunk(250, kids);
    }

    /** 203-209: reply 251 with a pending id; the outcome (event 6) and roster events follow in a 250. */
    private Chunk change(Chunk req) throws BadRequest {
        Instance in = instances.get(hex(req.need(1).bytes()));
        if (in == null) {
            log(req.type + " for an unknown instance -> 251 result 1");
            return new Chunk(251, result(1));
        }
        long pending = nextPendingId++;
        List<Chunk> events = switch (req.type) {
            case 203 -> addGroup(in, req.need(14).text());
            case 204 -> renameGroup(in, req.need(11).text(), req.need(14).text());
            case 205 -> removeGroup(in, req.need(11).text());
            case 206 -> addContact(in, req.need(10).text(), req.get(11) == null ? null : req.get(11).text());
            case 207 -> renameContact(in, req.need(10).text(), req.need(13).text());
            case 208 -> removeFromGroup(in, req.need(10).text(), req.need(11).text());
            default -> moveContact(in, req.need(10).text(), req.need(11).text(), req.need(12).text());
        };
        List<Chunk> queued = new ArrayList<>();
        queued.add(new Chunk(6, result(events == null ? 1 : 0), Chunk.num(5, pending, 8)));
        if (events != null) {
            queued.addAll(events);
        }
        queue(in, queued);
        log(req.type + " " + describe(req) + " for " + in + " -> 251 pending " + pending
                + (events == null ? ", failed" : ", done"));
        return new Chunk(251, result(0), Chunk.num(5, pending, 8));
    }

    private List<Chunk> addGroup(Instance in, String name) {
        Group g = new Group(newId("g"), name);
        in.groups.add(g);
        return List.of(groupEvent(g, null));
    }

    private List<Chunk> renameGroup(Instance in, String id, String name) {
        Group g = in.group(id);
        if (g == null) {
            return null;
        }
        g.name = name;
        return List.of(groupEvent(g, null));
    }

    private List<Chunk> removeGroup(Instance in, String id) {
        Group g = in.group(id);
        if (g == null) {
            return null;
        }
        List<Chunk> events = new ArrayList<>();
        for (String login : g.members) {
            events.add(leftEvent(login, g));
        }
        events.add(new Chunk(16, Chunk.str(11, g.id)));
        in.groups.remove(g);
        in.prune();
        return events;
    }

    private List<Chunk> addContact(Instance in, String login, String groupId) {
        Group g = groupId != null ? in.group(groupId) : in.groups.isEmpty() ? null : in.groups.get(0);
        if (g == null || login.isEmpty()) {
            return null;
        }
        in.contacts.putIfAbsent(login, login);
        g.members.add(login);
        Instance other = find(in.service, login);
        if (other != null && !other.allowed.contains(in.login)) {
            queue(other, new Chunk(24, Chunk.str(10, in.login)));
        }
        return List.of(contactEvent(in, login), groupEvent(g, login));
    }

    private List<Chunk> renameContact(Instance in, String login, String nickname) {
        if (!in.contacts.containsKey(login)) {
            return null;
        }
        in.contacts.put(login, nickname);
        return List.of(contactEvent(in, login));
    }

    private List<Chunk> removeFromGroup(Instance in, String login, String groupId) {
        Group g = in.group(groupId);
        if (g == null || !g.members.remove(login)) {
            return null;
        }
        in.prune();
        return List.of(leftEvent(login, g));
    }

    private List<Chunk> moveContact(Instance in, String login, String fromId, String toId) {
        Group from = in.group(fromId), to = in.group(toId);
        if (from == null || to == null || !from.members.remove(login)) {
            return null;
        }
        to.members.add(login);
        return List.of(leftEvent(login, from), groupEvent(to, login));
    }

    private static String describe(Chunk req) throws BadRequest {
        StringBuilder b = new StringBuilder(switch (req.type) {
            case 203 -> "add group";
            case 204 -> "rename group";
            case 205 -> "remove group";
            case 206 -> "add contact";
            case 207 -> "rename contact";
            case 208 -> "remove contact from group";
            default -> "move contact";
        });
        for (Chunk c : req.kids) {
            if (c.type != 1) {
                b.append(' ').append(c.text());
            }
        }
        return b.toString();
    }

    // ---- HTTP ----

    private void serveHttp(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            if (!requestLine.startsWith("POST ")) {
                respond(out, 405, "Method Not Allowed", new byte[0]);
                return;
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? readChunked(in)
                    : in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            try {
                respond(out, 200, "OK", handle(Chunk.parse(body)).toBytes());
            } catch (BadRequest e) {
                log("bad request: " + e.getMessage());
                respond(out, 400, "Bad Request", new byte[0]);
            } catch (RuntimeException e) {
                log("failed: " + e);
                e.printStackTrace();
                respond(out, 500, "Internal Server Error", new byte[0]);
            }
        } catch (IOException | RuntimeException e) {
            log("http: " + e);
        }
    }

    private static void respond(OutputStream out, int code, String reason, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: application/octet-stream\r\n"
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** A header line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (c != '\r' && line.size() < 8192) {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (;;) {
            String size = readLine(in);
            if (size == null) {
                throw new EOFException("chunked body ends early");
            }
            int n = Integer.parseInt(size.split(";")[0].trim(), 16);
            if (n == 0) {
                for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                    // trailers are ignored
                }
                return body.toByteArray();
            }
            body.write(in.readNBytes(n));
            readLine(in);
        }
    }

    // ---- CIR socket ----

    private static final class CirLink implements Closeable {
        final Socket socket;
        final Set<String> watched = new HashSet<>(); // hex keys, guarded by the gateway's lock

        CirLink(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String line) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void serveCir(Socket socket) {
        CirLink link = new CirLink(socket);
        synchronized (this) {
            if (cirServer == null) { // stopped meanwhile
                link.close();
                return;
            }
            links.add(link);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.isBlank()) {
                    cirLine(link, line.trim());
                }
            }
        } catch (IOException e) {
            // the client or stop() closed it
        } finally {
            synchronized (this) {
                links.remove(link);
            }
            link.close();
        }
    }

    private synchronized void cirLine(CirLink link, String line) {
        String[] words = line.split(" +", 2);
        String key = words.length > 1 ? words[1].toUpperCase(Locale.ROOT) : "";
        switch (words[0]) {
            case "PING" -> link.send("PONG");
            case "HELO" -> {
                if (instances.containsKey(key)) {
                    link.watched.add(key);
                    link.send("OK " + key);
                } else {
                    link.send("ERR " + key + " unknown instance");
                }
            }
            case "BYE" -> link.watched.remove(key);
            default -> link.send("ERR " + line + " unknown command");
        }
        log("cir " + line);
    }

    // ---- helpers ----

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        return server;
    }

    private static void acceptLoop(ServerSocket server, Consumer<Socket> task) {
        while (!server.isClosed()) {
            try {
                task.accept(server.accept());
            } catch (IOException e) {
                if (!server.isClosed()) {
                    log("accept: " + e);
                }
            }
        }
    }

    private static Thread spawn(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    private static void log(String line) {
        System.out.println("gateway: " + line);
    }

    /** A malformed request: answered with HTTP 400. */
    static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    /** u16 type (bit 15: the data is child chunks), u16 length, data; type 34 is always an opaque leaf. */
    static final class Chunk {
        final int type;
        final byte[] data;      // a leaf's data, null when the chunk has children
        final List<Chunk> kids; // null for a leaf

        Chunk(int type, byte[] data) {
            this.type = type;
            this.data = data;
            this.kids = null;
        }

        Chunk(int type, List<Chunk> kids) {
            this.type = type;
            this.data = null;
            this.kids = kids;
        }

        Chunk(int type, Chunk... kids) {
            this(type, List.of(kids));
        }

        static Chunk str(int type, String text) {
            return new Chunk(type, text.getBytes(StandardCharsets.UTF_8));
        }

        /** A big-endian number of {@code size} bytes. */
        static Chunk num(int type, long value, int size) {
            byte[] b = new byte[size];
            for (int i = size - 1; i >= 0; i--, value >>= 8) {
                b[i] = (byte) value;
            }
            return new Chunk(type, b);
        }

        Chunk get(int t) {
            if (kids != null) {
                for (Chunk k : kids) {
                    if (k.type == t) {
                        return k;
                    }
                }
            }
            return null;
        }

        Chunk need(int t) throws BadRequest {
            Chunk c = get(t);
            if (c == null) {
                throw new BadRequest("chunk " + t + " missing in " + type);
            }
            return c;
        }

        byte[] bytes() throws BadRequest {
            if (data == null) {
                throw new BadRequest("chunk " + type + " has children, data expected");
            }
            return data;
        }

        String text() throws BadRequest {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        int u8() throws BadRequest {
            if (bytes().length != 1) {
                throw new BadRequest("chunk " + type + " should be 1 byte");
            }
            return data[0] & 0xFF;
        }

        int size() {
            if (kids == null) {
                return data.length;
            }
            int n = 0;
            for (Chunk k : kids) {
                n += 4 + k.size();
            }
            return n;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeShort(kids != null && type != 34 ? type | 0x8000 : type);
            out.writeShort(size());
            if (kids == null) {
                out.write(data);
            } else {
                for (Chunk k : kids) {
                    k.write(out);
                }
            }
        }

        byte[] toBytes() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                write(new DataOutputStream(bytes));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return bytes.toByteArray();
        }

        /** The body of a request: exactly one chunk. */
        static Chunk parse(byte[] body) throws BadRequest {
            List<Chunk> chunks = parseList(body, 0, body.length);
            if (chunks.size() != 1) {
                throw new BadRequest("body holds " + chunks.size() + " chunks, one expected");
            }
            return chunks.get(0);
        }

        private static List<Chunk> parseList(byte[] b, int off, int end) throws BadRequest {
            List<Chunk> chunks = new ArrayList<>();
            while (off < end) {
                if (end - off < 4) {
                    throw new BadRequest("truncated chunk header");
                }
                int type = (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF, length = (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
                int start = off + 4;
                off = start + length;
                if (off > end) {
                    throw new BadRequest("truncated chunk " + (type & 0x7FFF));
                }
                boolean parent = (type & 0x8000) != 0 && (type & 0x7FFF) != 34;
                chunks.add(parent ? new Chunk(type & 0x7FFF, parseList(b, start, off))
                        : new Chunk(type & 0x7FFF, Arrays.copyOfRange(b, start, off)));
            }
            return chunks;
        }
    }
}
