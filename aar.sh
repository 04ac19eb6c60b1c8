#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes into target/classes), then runs
# Debian's aapt over src/main/res and the AARs' res: R sources and the resource apk that
# Robolectric loads through target/test-classes/com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
T="${1:-$PWD/target}"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/unpacked" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar); d="$T/unpacked/$n"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'
    done
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  case "$n" in androidx.*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.tallero.main | paste -sd:)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
{
  echo "android_resource_apk=$T/resources.ap_"
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_custom_package=com.tallero.main"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$PWD/src/main/assets"; fi
} > "$T/test-classes/com/android/tools/test_config.properties"
