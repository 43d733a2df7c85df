package github.alexozekoski.http;

/**
 * Um cookie, lido do cabecalho "cookie" ou enviado em "set-cookie".
 */
public class Cookie {

    private final String name;
    private final String value;

    /**
     * @param name o nome do cookie
     * @param value o valor, que pode ser null
     */
    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * O cookie como vai no cabecalho: "name=value".
     */
    @Override
    public String toString() {
        return name + "=" + (value == null ? "" : value);
    }

}
