package jalvofen.api;

// The attribute string of a relation between two objects.
public interface AttributeIfc
{
	String serialize();
}
