package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.Plugin;

/** The channel framework's GIOP channel; naming it selects CFW. */
public interface GIOPChannelPlugin extends Plugin {
}
