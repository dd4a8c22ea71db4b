#!/usr/bin/env bash
# Links the module's resources with those of every AAR on the test class path into one
# resource APK, makes their R classes, and points Robolectric at them through
# com/android/tools/test_config.properties. Called by pom.xml with the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
classpath="$1"
out=target/test-res
gen=target/generated-test-sources/r
fw=target/aar-setup/framework-res-14.zip
rm -rf "$out" "$gen"; mkdir -p "$out/aars" "$gen" target/test-classes/com/android/tools
args=(); pkgs=()
for jar in ${classpath//:/ }; do
  aar="${jar%.jar}.aar"
  [ -f "$aar" ] || continue
  d="$out/aars/$(basename "${jar%.jar}")"
  unzip -q -o "$aar" 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [ -d "$d/res" ]; then
    # aapt 1 reads ids only as <item type="id">
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M target/AndroidManifest.xml -S src/main/res "${args[@]}" \
  --extra-packages "$extra" -I "$fw" -J "$gen" -F "$out/res.ap_"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/target/AndroidManifest.xml
android_resource_apk=$PWD/$out/res.ap_
android_custom_package=no.ixvora.chatsdk.chat
PROPS
