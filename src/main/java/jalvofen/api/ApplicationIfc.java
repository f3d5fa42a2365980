package jalvofen.api;

// An application a user may run.
public interface ApplicationIfc extends JalvofenObjectIfc
{
}
