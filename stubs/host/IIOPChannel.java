// Stands in for the channel framework's IIOP channel plug-in of an application server. Its work-queue
// policy is the system property host.workQueue (ALWAYS or NEVER; ALWAYS when unset), read in init.
package host;

import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;

public class IIOPChannel extends com.ibm.rmi.iiop.TCPTransport implements com.ibm.CORBA.channel.IIOPChannelPlugin {
    private ORBWorkQueueUsePolicy policy;

    public void init(com.ibm.CORBA.iiop.ORB orb) {
        policy = ORBWorkQueueUsePolicy.valueOf(System.getProperty("host.workQueue", "ALWAYS"));
    }

    public ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy() {
        return policy;
    }
}
