package jalvofen.api;

// A group of users (and of other groups).
public interface GroupIfc extends AgentIfc
{
	void add( JalvofenObjectIfc object );

	GroupIfc[] getParentGroups( boolean bResolve );
}
