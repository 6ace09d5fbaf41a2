/*
 * Keeps each name as one flat key, so binding "a/b" needs no context "a", which a real naming
 * service would require.
 */
package naming;

import org.omg.CORBA.*;
import org.omg.CORBA.Object;
import org.omg.CosNaming.*;
import org.omg.CosNaming.NamingContextPackage.*;

/** Stands in for a naming service: one flat context over a map, names kept as "a/b", "id.kind". */
public class NameService extends NamingContextExtPOA {
    private final java.util.Map<String, Object> map = new java.util.concurrent.ConcurrentHashMap<>();

    public void bind(NameComponent[] n, Object o) throws AlreadyBound {
        if (map.putIfAbsent(to_string(n), o) != null)
            throw new AlreadyBound();
    }

    public void rebind(NameComponent[] n, Object o) {
        map.put(to_string(n), o);
    }

    public Object resolve(NameComponent[] n) throws NotFound {
        return resolve_str(to_string(n));
    }

    public void unbind(NameComponent[] n) throws NotFound {
        resolve(n);
        map.remove(to_string(n));
    }

    public Object resolve_str(String s) throws NotFound {
        Object o = map.get(s);
        if (o == null)
            throw new NotFound(NotFoundReason.missing_node, new NameComponent[] {new NameComponent(s, "")});
        return o;
    }

    public String to_string(NameComponent[] n) {
        // Unlike the standard string form, '/', '.' and backslash inside ids or kinds are not
        // escaped here.
        return java.util.Arrays.stream(n).map(c -> c.kind.isEmpty() ? c.id : c.id + "." + c.kind)
            .collect(java.util.stream.Collectors.joining("/"));
    }

    public NameComponent[] to_name(String s) { throw new NO_IMPLEMENT(); }
    public void bind_context(NameComponent[] n, NamingContext c) { throw new NO_IMPLEMENT(); }
    public void rebind_context(NameComponent[] n, NamingContext c) { throw new NO_IMPLEMENT(); }
    public NamingContext new_context() { throw new NO_IMPLEMENT(); }
    public NamingContext bind_new_context(NameComponent[] n) { throw new NO_IMPLEMENT(); }
    public void destroy() { throw new NO_IMPLEMENT(); }
    public void list(int i, BindingListHolder l, BindingIteratorHolder it) { throw new NO_IMPLEMENT(); }
    public String to_url(String a, String s) { throw new NO_IMPLEMENT(); }
}
