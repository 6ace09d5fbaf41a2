/*
 * Runs as server or client according to its first argument. The server activates the root POA's
 * manager, activates a Hello implicitly through servant_to_reference, prints its stringified
 * reference and blocks in orb.run. The client turns that string back into a reference and sends
 * sayHello through a DII Request; the servant reads one string and replies with a greeting.
 */
package example;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/** "server" serves a Hello in the root POA, printing its IOR; "client IOR" calls it by DII. */
public class Hello extends org.omg.PortableServer.Servant implements org.omg.CORBA.portable.InvokeHandler {
    public String[] _all_interfaces(POA poa, byte[] objectId) {
        // This id becomes the type id of the reference that servant_to_reference makes.
        return new String[] {"IDL:example/Hello:1.0"};
    }

    public OutputStream _invoke(String operation, InputStream in, ResponseHandler handler) {
        // Any other operation is refused with BAD_OPERATION naming it.
        if (!operation.equals("sayHello"))
            throw new org.omg.CORBA.BAD_OPERATION(operation);
        OutputStream out = handler.createReply();
        out.write_string("Hello, " + in.read_string() + "!");
        return out;
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        ORB orb = ORB.init(args, props);
        if (args[0].equals("server")) {
            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            // Without this the manager stays HOLDING and incoming requests wait.
            root.the_POAManager().activate();
            // The root POA's IMPLICIT_ACTIVATION activates the new servant here.
            System.out.println(orb.object_to_string(root.servant_to_reference(new Hello())));
            orb.run();
        } else {
            org.omg.CORBA.Request r = orb.string_to_object(args[1])._request("sayHello");
            r.add_in_arg().insert_string("world");
            r.set_return_type(orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_string));
            r.invoke();
            // DII puts exceptions in the environment instead of throwing them, so they are
            // rethrown here; on success the output is "Hello, world!".
            if (r.env().exception() != null)
                throw r.env().exception();
            System.out.println(r.return_value().extract_string());
        }
    }
}
