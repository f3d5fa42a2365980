package jalvofen.api;

// A channel: a category that is published to agents.
public interface ChannelIfc extends PublishableIfc
{
}
