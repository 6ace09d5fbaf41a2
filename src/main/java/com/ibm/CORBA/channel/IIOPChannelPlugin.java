package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.transport.Transport;

/**
 * The channel framework's IIOP channel; under TransportMode CFW it is the ORB's transport.
 */
public interface IIOPChannelPlugin extends Transport {
    ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy();
}
