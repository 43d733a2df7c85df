package github.alexozekoski.http;

import java.util.TreeMap;

/**
 * Cabecalhos HTTP: as chaves sao comparadas sem diferenciar maiusculas, entao "content-type" e
 * "Content-Type" sao o mesmo cabecalho.
 */
public class Header extends TreeMap<String, String> {

    public Header() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

}
