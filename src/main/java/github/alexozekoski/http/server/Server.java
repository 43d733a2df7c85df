/*
 * Listens on one port with a plain or TLS server socket and runs an accept loop on its own thread,
 * passing each accepted socket to a new ClientThread once the ServerAction connect hook allows it.
 * The start and end callbacks keep separate lists of live HTTP and websocket client threads and
 * bump the running totals. The action hook is consulted at connect, start and close. Size limits
 * and timeouts are held here with getters and setters. toJson gathers counters, per-client data
 * and, on request, JVM and operating system figures into one object.
 */
package github.alexozekoski.http.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.management.OperatingSystemMXBean;

import github.alexozekoski.http.route.RouteGroup;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The Class Server.
 */
public class Server {
    /** The server. */
    protected ServerSocket server;
    
    /** The server thread. */
    private Thread serverThread = null;
    
    /** The max header length. */
    private int maxHeaderLength = 1024 * 1024;         //1mb

    
    /** The max body length. */
    private long maxBodyLength = 1024 * 1024 * 1024;   //1gb
    
    /** The header timeout. */
    private int headerTimeout = 5000;

    private int bodyTimeout = 10000;

    /**
     * These caps are only stored and exposed here; nothing in this class compares client counts
     * against them.
     */
    private int maxHttpClient = 1000;
    private int maxWebSocketClient = 1000;

    /**
     * Totals only go up: onClientStart increments them and onClientEnd never decrements them, so
     * they count clients ever started, while the lists hold the current ones.
     */
    private volatile long totalHttpClients = 0;
    /** The total websocket clients. */
    private volatile long totalWebSocketClients = 0;
    
    /** The id process. */
    private volatile long clientId = 1;
    
    /** The port. */
    private int port;
    
    /** The route group. */
    private RouteGroup routeGroup = null;
    
    /** The run. */
    private boolean run = false;
    
    /** The clients. */
    private List<ClientThread> httpClients = Collections.synchronizedList(new LinkedList<>());
    
    /** The clients. */
    private List<ClientThread> wsClients = Collections.synchronizedList(new LinkedList<>());

    /**
     * The default hook accepts every connection and every client start, and on close prints the
     * request path, the status and the elapsed time, e.g. "/index 200 12ms".
     */
    private ServerAction action = new ServerAction() {   
        @Override
        public boolean connect(Server sever, Socket socket) {
            return true;
        }
        @Override
        public boolean start(Server serve, ClientThread clientThread) {
            return true;
        }
        @Override
        public void close(Server server, ClientThread clientThread, int status) {
            // Logging needs the request path from the Client, so a thread that ended with no
            // Client is not logged.
            if(clientThread.getClient() != null) {
                System.out.println(clientThread.getClient().getRequest().getPath() + " " + status + " " + (clientThread.getEnd().getTime() - clientThread.getStart().getTime()) + "ms");    
            }
        }};

    /**
     * Instantiates a new server.
     *
     * @param port the port
     */
    public Server(int port) {
        this.port = port;
    }
    
    /**
     * Start.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void start() throws IOException {
        start(null);
    }
    
    /**
     * Stop.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public synchronized void stop() throws IOException {
        // Does nothing before the first start. Closing the socket makes the blocked accept throw,
        // so the loop rechecks run, sees false and exits; join then waits for that to finish.
        if(server != null) {    
            run = false;

            server.close();

            try {
                serverThread.join();
            } catch (InterruptedException e) { }
            
        }
    }

    public void startWihtCert(String domain) throws Exception {
        start(null);
    }
    /**
     * Start.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public synchronized void start(SSLContext sslContext) throws IOException {
        // Stopping first means a restart closes the previous socket and waits for its accept
        // thread before binding the port again.
        ServerSocket newServer = null;
        stop();
        if (sslContext != null) {
            SSLServerSocketFactory ssf = sslContext.getServerSocketFactory();
            SSLServerSocket serverSocket = (SSLServerSocket) ssf.createServerSocket(port);
            // Client certificates are neither required nor requested, so any TLS client can
            // complete the handshake.
            serverSocket.setNeedClientAuth(false);
            serverSocket.setWantClientAuth(false);
            newServer = serverSocket;
        } else {
            newServer = new ServerSocket(port);
        }

        this.server = newServer;
        // run is set before the thread starts, so a stop() that comes before the thread begins
        // still ends it.
        run = true;
        this.serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (run) {
                    try {
                        // Any failure, including the one thrown when the socket is closed, is
                        // printed and the loop tries again while run is still true.
                        Socket cliente = server.accept();
                        startSocket(cliente);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        serverThread.setPriority(Thread.MAX_PRIORITY);
        serverThread.start();
        // The name is set after start, so the thread briefly runs under its default name.
        serverThread.setName("Serve HTTP " + port);
    }
    
    /**
     * Close.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void close() throws IOException {
        // Unlike stop, this does not wait for the accept thread, and it needs start to have run,
        // since server must not be null.
        run = false;
        server.close();
    }
    
    /**
     * Inicia processo.
     *
     * @param cliente the cliente
     */
    public void startSocket(Socket cliente) {
        // A null action accepts every socket.
        if (action == null || action.connect(this, cliente)) {
            // Ids start at 1 and clientId always holds the next id, so after three connections it
            // is 4; toJson reports this value as "connections", one more than the number accepted.
            ClientThread clientThread = new ClientThread(this.clientId++, cliente, this);
            clientThread.start();
        }
    }
    
    /**
     * On client start.
     *
     * @param clientThread the client thread
     */
    protected boolean onClientStart(ClientThread clientThread) {
        // On rejection the thread is left out of both lists and totals, and false is returned.
        if (action == null || action.start(this, clientThread)) {
            if (clientThread.isWebSocket()) {
                totalWebSocketClients++;
                wsClients.add(clientThread);
            } else {
                totalHttpClients++;
                httpClients.add(clientThread);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * On client end.
     *
     * @param clientThread the client thread
     */
    protected void onClientEnd(ClientThread clientThread, int status) {
        // isWebSocket picks the list to remove from, so it has to give the same answer it gave in
        // onClientStart or the thread stays listed.
        if (clientThread.isWebSocket()) {
            wsClients.remove(clientThread);
        } else {
            httpClients.remove(clientThread);
        }
        if (action != null) {
            action.close(this, clientThread, status);
        }
    }

    // Getters and Setters

    public int getMaxHeaderLength() {
        return maxHeaderLength;
    }

    public void setMaxHeaderLength(int maxHeaderLength) {
        this.maxHeaderLength = maxHeaderLength;
    }

    public long getMaxBodyLength() {
        return maxBodyLength;
    }

    public void setMaxBodyLength(long maxBodyLength) {
        this.maxBodyLength = maxBodyLength;
    }

    public int getHeaderTimeout() {
        return headerTimeout;
    }

    public void setHeaderTimeout(int headerTimeout) {
        this.headerTimeout = headerTimeout;
    }

    public int getMaxHttpClient() {
        return maxHttpClient;
    }

    public void setMaxHttpClient(int maxHttpClient) {
        this.maxHttpClient = maxHttpClient;
    }

    public long getTotalHttpClients() {
        return totalHttpClients;
    }

    public void setTotalHttpClients(long totalHttpClients) {
        // Negative values are ignored and the old total is kept.
        if (totalHttpClients >= 0) {
            this.totalHttpClients = totalHttpClients;
        }
    }

    public RouteGroup getRouteGroup() {
        return routeGroup;
    }

    public void setRouteGroup(RouteGroup routeGroup) {
        this.routeGroup = routeGroup;
    }
    
    public ServerSocket getServer() {
        return server;
    }

    public List<ClientThread> getHttpClients() {
        return httpClients;
    }

    public List<ClientThread> getWsClients() {
        return wsClients;
    }

    public int getPort() {
        return port;
    }
    
    public int getMaxWebSocketClient() {
        return maxWebSocketClient;
    }

    /**
     * Negative values are ignored and the old cap is kept.
     */
    public void setMaxWebSocketClient(int maxWebSocketsClient) {
        if (maxWebSocketsClient >= 0) {
            this.maxWebSocketClient = maxWebSocketsClient;
        }
    }

    public long getTotalWebSocketClients() {
        return totalWebSocketClients;
    }

    public void setTotalWebSocketClients(long totalWebSocketClients) {
        this.totalWebSocketClients = totalWebSocketClients;
    }    

    /**
     * Values that cannot be read because the server thread does not exist yet go out as JSON null.
     * The os flag adds memory, CPU, uptime and disk figures.
     */
    public JsonObject toJson(boolean os) {
        JsonObject json = new JsonObject();
        json.addProperty("connections", clientId);
        json.addProperty("port", port);
        json.addProperty("total_http_clients", totalHttpClients);
        json.addProperty("total_websocket_clients", totalWebSocketClients);
        json.addProperty("priority", serverThread != null ? serverThread.getPriority() : null);
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // The thread CPU time is in nanoseconds and is -1 when measurement is not supported or
        // enabled. cpu_ms divides by one million, so 2,500,000 ns becomes 2.
        Long cpuTime = serverThread != null ? threadMXBean.getThreadCpuTime(serverThread.getId()) : null;
        json.addProperty("cpu", cpuTime);
        json.addProperty("cpu_ms", cpuTime != null ? cpuTime / 1000000 : null);
        // The size argument only presizes the array; elements are added below.
        JsonArray ht = new JsonArray(httpClients.size());
        
        // forEach on a synchronized list holds the list lock for the whole walk, so clients cannot
        // be added or removed while it runs.
        httpClients.forEach((client) -> {
            ht.add(client.toJson());
        });
        json.add("http_clients", ht);
        JsonArray ws = new JsonArray(wsClients.size());
        wsClients.forEach((client) -> {
            ws.add(client.toJson());
        });
        json.add("websocket_clients", ws);
        
        if(os) {
            MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
            JsonObject javaMem = new JsonObject();
            javaMem.addProperty("init", memoryMXBean.getHeapMemoryUsage().getInit());
            javaMem.addProperty("used", memoryMXBean.getHeapMemoryUsage().getUsed());
            javaMem.addProperty("max", memoryMXBean.getHeapMemoryUsage().getMax());
            javaMem.addProperty("committed", memoryMXBean.getHeapMemoryUsage().getCommitted());

            // This com.sun.management bean supplies physical memory, swap and CPU load, which the
            // standard interface lacks.
            OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
            JsonObject mem = new JsonObject();
            json.addProperty("os", osBean.getName());
            json.addProperty("arch", osBean.getArch());
            mem.addProperty("size", osBean.getTotalPhysicalMemorySize());
            mem.addProperty("free", osBean.getFreePhysicalMemorySize());
            JsonObject swap = new JsonObject();
            swap.addProperty("free", osBean.getFreeSwapSpaceSize());
            swap.addProperty("size", osBean.getTotalSwapSpaceSize());
            mem.add("java", javaMem);
            mem.add("swap", swap);
            
            json.add("memory", mem);
            
            JsonObject cpu = new JsonObject();
            cpu.addProperty("time", osBean.getProcessCpuTime());
            // Both loads are fractions from 0 to 1 and go negative when the value is not
            // available.
            cpu.addProperty("per", osBean.getSystemCpuLoad());
            cpu.addProperty("java_per", osBean.getProcessCpuLoad());
            cpu.addProperty("cores", osBean.getAvailableProcessors());
            // The load average is negative on platforms that cannot report it.
            cpu.addProperty("avg", osBean.getSystemLoadAverage());
            
            RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
            
            json.addProperty("uptime", rb.getUptime());
            
            JsonObject disk = new JsonObject();
            // Space is summed over every file system root, so a machine with two 100 GB drives
            // reports 200 GB.
            long size = 0, free = 0;
            File[] diskPartition = File.listRoots();               // get all partitions
            for (File par : diskPartition) {                       // for each partition
                size = size + par.getTotalSpace();                 // get size
                free = free + par.getFreeSpace();                  // get free space
            }
            disk.addProperty("size", size);
            disk.addProperty("free", free);
            json.add("disk", disk);
            json.add("cpu", cpu);
        }
        
        // getThreadInfo returns null for a thread that is no longer alive, and status is then sent
        // as null.
        ThreadInfo info = serverThread != null ? threadMXBean.getThreadInfo(serverThread.getId()) : null;
        String status = null;
        if(info != null) {
            status = info.getThreadState().toString();
        }
        json.addProperty("status", status);
        
        return json;
    }

    public ServerAction getAction() {
        return action;
    }

    public void setAction(ServerAction action) {
        this.action = action;
    }

    public int getBodyTimeout() {
        return bodyTimeout;
    }

    public void setBodyTimeout(int bodyTimeout) {
        this.bodyTimeout = bodyTimeout;
    }
    
}
