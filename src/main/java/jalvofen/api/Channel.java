package jalvofen.api;

import java.util.Vector;

// A channel (CATEGORY, TYPE c or lc): a folder that is published to agents.
public class Channel extends Folder implements ChannelIfc
{
	public static String getObjectTypeName()
	{
		return "CHANNEL";
	}

	String getVarObjectTypeName()
	{
		return getObjectTypeName();
	}

	public ChannelIfc[] getSubChannelsContainingFile( FileIfc file )
	{
		Vector vec = new Vector();
		addContaining( file, vec, true );
		ChannelIfc[] channels_a = new ChannelIfc[ vec.size() ];
		vec.copyInto( channels_a );
		return channels_a;
	}
}
