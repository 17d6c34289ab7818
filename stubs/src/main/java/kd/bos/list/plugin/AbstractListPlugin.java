// Stand-in for the host platform (kd.bos.*) (see the class comment).
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the host platform (kd.bos.*): only the members the project calls. A list plug-in
 * gets its list toolbar's item clicks without registering them.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
