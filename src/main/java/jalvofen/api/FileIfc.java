package jalvofen.api;

// A file (or a link: url, jurl, durl) of the repository.
public interface FileIfc extends PublishableIfc
{
}
