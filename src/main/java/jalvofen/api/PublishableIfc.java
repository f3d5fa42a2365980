package jalvofen.api;

// Something that can be published to an agent: a file, a data object or a channel.
public interface PublishableIfc extends JalvofenObjectIfc
{
}
