// Stands in for the channel framework's GIOP channel plug-in of an application server; naming it
// selects TransportMode CFW.
package host;

public class GIOPChannel implements com.ibm.CORBA.channel.giop.GIOPChannelPlugin {
    public void init(com.ibm.CORBA.iiop.ORB orb) {
    }
}
