package jalvofen.api;

// A role: a group that grants applications and file types.
public interface RoleIfc extends GroupIfc
{
	FileTypeIfc[] getFileTypes();
}
