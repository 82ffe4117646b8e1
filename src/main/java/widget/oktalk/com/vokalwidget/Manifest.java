/*
 * Holds the package's custom C2D_MESSAGE permission name as a string constant.
 */
package widget.oktalk.com.vokalwidget;

public final class Manifest  {
  public static final class permission {
    public static final String C2D_MESSAGE="widget.oktalk.com.vokalwidget.permission.C2D_MESSAGE";
  }
}
