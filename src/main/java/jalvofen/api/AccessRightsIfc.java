package jalvofen.api;

// Rights an agent or a folder has on a publishable.
public interface AccessRightsIfc extends AttributeIfc
{
	boolean forceSubscribed();
}
