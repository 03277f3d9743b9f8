/*
 * One pending proposal from the admin overview, with its raw payload kept by key in parse order.
 */
package hu.belberix.totem.data;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AdminProposal
{
    public int id;
    public String kind = "";
    public String createdAt = "";
    public Map<String, Object> payload = new LinkedHashMap<>();

    @Override
    public String toString()
    {
        // Kinds starting with "event" show the payload title and other kinds show the name, with a
        // fixed fallback word when the key is absent.
        String name = kind.startsWith("event") ? String.valueOf(payload.getOrDefault("title", "Évszám"))
                : String.valueOf(payload.getOrDefault("name", "Személy"));
        return "#" + id + "  " + name + "  [" + kind + "]";
    }
}
