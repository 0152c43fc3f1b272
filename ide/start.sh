#!/bin/sh
# Starts the Eclipse IDE workbench assembled by the build (ide/target/eclipse) with every Belvafen plug-in.
# Usage: ide/start.sh [workspace folder]   (default: ~/belvafen-workspace)
eclipse=$(cd "$(dirname "$0")" && pwd)/target/eclipse
workspace=${1:-$HOME/belvafen-workspace}
[ -f "$eclipse/plugins/org.eclipse.osgi.jar" ] || { echo "Build first: mvn install" >&2; exit 1; }
# no stale bundle state from an earlier build
rm -rf "$eclipse/configuration/org.eclipse.osgi"
exec java -Dosgi.install.area="file:$eclipse/" -Dosgi.configuration.area="file:$eclipse/configuration/" \
  -cp "$eclipse/plugins/org.eclipse.osgi.jar" org.eclipse.core.runtime.adaptor.EclipseStarter \
  -data "$workspace" -consoleLog
