// Stand-in for the framework's tile cache type (ilog.views.util.servlet.tiling.IlvTileManager).
package ilog.views.util.servlet.tiling;

public interface IlvTileManager
{
}
