package jalvofen.api;

// A data object of the repository.
public interface DataObjIfc extends PublishableIfc
{
}
