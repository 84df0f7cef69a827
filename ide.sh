#!/usr/bin/env bash
# Builds the plug-in com.obvivex.plugins.editor and the stand-in bundles in stubs/, assembles the
# Eclipse 4.26 IDE from the Maven Central bundles and
#   ./ide.sh start [workspace]   starts the IDE workbench with the plug-in installed;
#   ./ide.sh test                runs the in-platform tests (test bundle in tests/) in that workbench.
# Add -o as second word of MAVEN_ARGS (e.g. MAVEN_ARGS=-o) to build offline.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
MODE=${1:-start}

mvn -q -B ${MAVEN_ARGS:-} package

PLAT=$ROOT/runtime/target/platform
IDE=$ROOT/target/ide
mkdir -p "$IDE/wrapped"
BND=$PLAT/biz.aQute.bnd-7.1.0.jar

# Jars of Maven Central that carry no OSGi headers get them (see ../shared/eclipse-4.26-runtime.txt).
wrap() { # jar bsn version [extra bnd properties]
	local in=$1 bsn=$2 ver=$3 out=$IDE/wrapped/$2.jar
	[ -f "$out" ] && return 0
	{
		echo "Bundle-SymbolicName: $bsn"
		echo "Bundle-Version: $ver"
		echo "Import-Package: !java.*,*;resolution:=optional"
		echo "${4:-Export-Package: *;version=$ver}"
	} > "$IDE/wrapped/$bsn.bnd"
	java -jar "$BND" wrap -b "$bsn" -v "$ver" -p "$IDE/wrapped/$bsn.bnd" -o "$out" "$in" >/dev/null
}
wrap "$PLAT/commons-io-1.3.1.jar" org.apache.commons.io 1.3.1
wrap "$PLAT/commons-jxpath-1.3.jar" org.apache.commons.jxpath 1.3
wrap "$PLAT/commons-logging-1.0.4.jar" org.apache.commons.logging 1.0.4
wrap "$PLAT/jakarta.annotation-api-1.3.5.jar" javax.annotation 1.3.5 "Export-Package: javax.annotation;version=1.3.5"
wrap "$PLAT/batik-constants-1.16.jar" org.apache.batik.constants 1.16
wrap "$PLAT/batik-css-1.16.jar" org.apache.batik.css 1.16
wrap "$PLAT/batik-i18n-1.16.jar" org.apache.batik.i18n 1.16
wrap "$PLAT/batik-shared-resources-1.16.jar" org.apache.batik.shared.resources 1.16
wrap "$PLAT/batik-util-1.16.jar" org.apache.batik.util 1.16
wrap "$PLAT/xmlgraphics-commons-2.7.jar" org.apache.xmlgraphics 2.7
wrap "$PLAT/xml-apis-ext-1.3.04.jar" org.w3c.dom.svg.ext 1.3.4
wrap "$ROOT/tests/target/junit/junit-4.13.2.jar" org.junit 4.13.2
wrap "$ROOT/tests/target/junit/hamcrest-core-1.3.jar" org.hamcrest.core 1.3

BUNDLES=()
for jar in "$PLAT"/*.jar; do
	name=$(basename "$jar")
	case "$name" in
	org.eclipse.osgi-*|org.eclipse.equinox.launcher-*|biz.aQute.bnd-*|commons-io-*|commons-jxpath-*|commons-logging-*|\
	jakarta.annotation-api-*|batik-*|xmlgraphics-commons-*|xml-apis-ext-*) ;;
	org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) BUNDLES+=("reference:file:$jar@2:start") ;;
	org.eclipse.core.runtime-*) BUNDLES+=("reference:file:$jar@start") ;;
	*) BUNDLES+=("reference:file:$jar") ;;
	esac
done
for jar in "$IDE"/wrapped/*.jar; do
	case "$(basename "$jar")" in org.junit.jar|org.hamcrest.core.jar) [ "$MODE" = test ] || continue ;; esac
	BUNDLES+=("reference:file:$jar")
done
BUNDLES+=("reference:file:$ROOT/stubs/libraries/target/bundle/")
BUNDLES+=("reference:file:$ROOT/stubs/commons/target/com.veryant.commons.editor-1.0.0.jar")
BUNDLES+=("reference:file:$ROOT/bundle/target/com.obvivex.plugins.editor-1.0.0.jar")
# The product bundle's stand-in turns on the settings import/export prompts, which would stop the tests.
[ "$MODE" = start ] && BUNDLES+=("reference:file:$ROOT/stubs/obvivexIDE/")
[ "$MODE" = test ] && BUNDLES+=("reference:file:$ROOT/tests/target/com.obvivex.plugins.editor.tests-1.0.0.jar")

CFG=$IDE/configuration-$MODE
rm -rf "$CFG"; mkdir -p "$CFG"
{
	echo "osgi.framework=file:$PLAT/org.eclipse.osgi-3.18.200.jar"
	echo "osgi.bundles=$(IFS=,; echo "${BUNDLES[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
	echo "osgi.instance.area.default=$IDE/workspace"
} > "$CFG/config.ini"

LAUNCHER=$PLAT/org.eclipse.equinox.launcher-1.6.400.jar
# The plug-in seeds its javac preference from this command-line option (ObvivexPreferenceInitializer).
JAVAC=-JavacCompiler=$(readlink -f "$(command -v javac)")
if [ "$MODE" = test ]; then
	WS=$IDE/test-workspace
	rm -rf "$WS"
	RESULT=$IDE/test-result
	rm -f "$RESULT"
	timeout 2400 java -Dobvivex.tests.result="$RESULT" ${TEST_ARGS:-} -jar "$LAUNCHER" -clean -configuration "$CFG" \
		-data "$WS" -consoleLog -nosplash "$JAVAC" || true
	[ "$(cat "$RESULT" 2>/dev/null)" = OK ]
else
	WS=${2:-$IDE/workspace}
	exec java -jar "$LAUNCHER" -clean -configuration "$CFG" -data "$WS" -consoleLog -nosplash "$JAVAC"
fi
