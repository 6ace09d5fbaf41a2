/*
 * Extends the ORB transport with the channel's policy on whether received requests go to the ORB
 * work queue.
 */
package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.transport.Transport;

/** The channel framework's IIOP channel: the ORB's transport under CFW. */
public interface IIOPChannelPlugin extends Transport {
    ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy();
}
