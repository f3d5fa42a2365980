package jalvofen.api;

// Something things can be published to: a user or a group.
public interface AgentIfc extends JalvofenObjectIfc
{
}
