package github.alexozekoski.http.server;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class Session.
 */
public class Session {
    
    /** The itens. */
    private Map<String, Object> itens = new HashMap<>();
    
    /** The client. */
    private Client client;
    
    /**
     * Instantiates a new session.
     *
     * @param client the client
     */
    public Session(Client client) {
        this.client = client;
    }

    /**
     * Get.
     *
     * @return the session
     */
    public static Session get() {
        // Resolves the session only from a ClientThread; any other thread gets null, so
        // addException throws a NullPointerException there.
        Thread thread = Thread.currentThread();
        if(thread instanceof ClientThread) {
            ClientThread processo = (ClientThread) thread;
            return processo.getClient().getSession();
        }
        return null;
    }

    /**
     * Adds the item.
     *
     * @param key the key
     * @param value the value
     */
    public void addItem(String key, Object value) {
        itens.put(key, value);
    }

    /**
     * Itens.
     *
     * @return the object[]
     */
    public Object[] itens() {
        Object[] objetos = new Object[itens.size()];
        int count = 0;

        // Values come out in HashMap iteration order, which is not insertion order.
        for (String key : itens.keySet()) {
            objetos[count++] = itens.get(key);
        }

        return objetos;
    }
    
    /**
     * Gets the itens.
     *
     * @return the itens
     */
    public Map<String, Object> getItens() {
        return itens;
    }
    
    /**
     * Sets the itens.
     *
     * @param itens the itens
     */
    public void setItens(Map<String, Object> itens) {
        this.itens = itens;
    }

    /**
     * Get.
     *
     * @param key the key
     * @return the object
     */
    public Object get(String key) {
        return itens.get(key);
    }

    /**
     * Get.
     *
     * @param key the key
     * @param deafaultValue the deafault value
     * @return the object
     */
    public Object get(String key, Object deafaultValue) {
        Object val = itens.get(key);
        // A key mapped to null is treated like a missing key and gives the default.
        return val != null ? val : deafaultValue;        
    }

    /**
     * Get.
     *
     * @param <A> the generic type
     * @param key the key
     * @param deafaultValue the deafault value
     * @param classe the classe
     * @return the a
     */
    public <A> A get(String key, Object deafaultValue, Class<A> classe) {
        Object val = itens.get(key);
        // The cast is unchecked; a value of the wrong type fails only when the caller uses the
        // result.
        return val != null ? (A)val : (A)deafaultValue;        
    }
    
    /**
     * Get.
     *
     * @param <A> the generic type
     * @param key the key
     * @param classe the classe
     * @return the a
     */
    public <A> A get(String key, Class<A> classe) {
        return (A) itens.get(key);
    }    
   
    /**
     * Adds the exception.
     *
     * @param e the e
     */
    public static void addException(Exception e) {
        get().addItem("exception", e);    
    }

    
    /**
     * Gets the client.
     *
     * @return the client
     */
    public Client getClient() {
        return client;
    }
    
    /**
     * Sets the cliente.
     *
     * @param cliente the new cliente
     */
    public void setCliente(Client cliente) {
        this.client = cliente;
    }

    /**
     * Returns the first value that is an instance of the class, in HashMap order, so with several
     * matches which one comes back is not fixed.
     */
    public <A> A get(Class<A> classe) {
        for (String key : itens.keySet()) {
            Object ob = itens.get(key);
            if(classe.isInstance(ob)) {
                return (A) ob;
            }
        }
        return null;
    }

}
