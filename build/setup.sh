#!/usr/bin/env bash
# Installs what the build needs on a fresh machine: Debian's aapt and framework resources,
# and puts every AAR of the build's dependency graph on Maven's class path: unpacks each AAR's
# classes.jar (merged with its libs/*.jar) to <a>-<v>.jar beside the .aar in the local
# repository, where .mvn/aar-ext's handler for type aar looks. Idempotent.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
repo="${MAVEN_REPO:-$HOME/.m2/repository}"
work=target/aar-setup
mkdir -p "$work"
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -Dscope=test -DoutputFile="$work/tree.txt"
# g:a:type:v:scope lines of the tree -> g a v of nodes whose POM packages an AAR and have no jar yet
grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:[a-z]+:[A-Za-z0-9_.-]+:[a-z]+' "$work/tree.txt" | sort -u |
while IFS=: read -r g a t v s; do
  dir="$repo/${g//.//}/$a/$v"
  if [ ! -f "$dir/$a-$v.jar" ] && grep -qs '<packaging>aar</packaging>' "$dir/$a-$v.pom"; then echo "$g $a $v"; fi
done > "$work/aars.txt"
# Robolectric's resources are linked against API 34's framework resources (Debian's are API 29)
if [ ! -f "$work/framework-res-14.zip" ]; then
  mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=org.robolectric:android-all:14-robolectric-10818077 -DoutputDirectory="$work"
  (cd "$work" && unzip -q -o android-all-14-robolectric-10818077.jar resources.arsc AndroidManifest.xml && jar cfM framework-res-14.zip resources.arsc AndroidManifest.xml && rm -f resources.arsc AndroidManifest.xml android-all-14-robolectric-10818077.jar)
fi
n=$(wc -l < "$work/aars.txt")
echo "AARs to unpack: $n"
if [ "$n" -eq 0 ]; then exit 0; fi
fetch=$(mktemp -d)
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aar-fetch</artifactId><version>1</version><dependencies>'
  while read -r g a v; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$work/aars.txt"
  echo '</dependencies></project>'
} > "$fetch/pom.xml"
(cd "$fetch" && mvn -q -B -Dmaven.repo.local="$repo" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve)
rm -rf "$fetch"
while read -r g a v; do
  dir="$repo/${g//.//}/$a/$v"
  tmp=$(mktemp -d)
  unzip -q -o "$dir/$a-$v.aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  mkdir -p "$tmp/classes"
  for j in "$tmp/classes.jar" "$tmp"/libs/*.jar; do
    [ -f "$j" ] && (cd "$tmp/classes" && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true)
  done
  jar cf "$tmp/out.jar" -C "$tmp/classes" .
  mv "$tmp/out.jar" "$dir/$a-$v.jar"
  rm -f "$dir/$a-$v.jar.lastUpdated"
  # recorded as installed here, so Maven does not look for the jar on the remote
  echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
  rm -rf "$tmp"
done < "$work/aars.txt"
