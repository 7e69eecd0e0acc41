#!/usr/bin/env bash
# generate-sources step: Debian's aapt (v1) compiles the app's res and every AAR's res (unpacked by libs) in one call.
# Out: target/generated-sources/r (the app's R, seen by kapt), target/generated-sources/r-libs (the AARs' R classes,
# same id space), target/resources.ap_ (resources + assets, read by Robolectric via test_config.properties).
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd); root=$(dirname "$app")
main=$root/src/main; out=$app/target; aars=$root/libs/target/aars
stage=$out/aar-res; gen=$out/generated-sources/r; genlibs=$out/generated-sources/r-libs
[ -d "$aars" ] || { echo "aapt.sh: $aars missing: run mvn from the repository root (libs builds first)" >&2; exit 1; }
rm -rf "$stage" "$gen" "$genlibs"; mkdir -p "$stage" "$gen" "$genlibs"
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
app_pkg=$(pkg "$main/AndroidManifest.xml")
res_args=(); pkgs=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # Patched copy: aapt v1 rejects <id name="x"/> (lifecycle, savedstate) and a format on android: attrs (constraintlayout).
  cp -r "$dir/res" "$stage/$name"
  find "$stage/$name" -path '*/values*' -name '*.xml' -exec perl -pi -e \
    's{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g; s{(<attr\b[^>]*name="android:[^"]*"[^>]*)}{($t=$1)=~s/\s+format="[^"]*"//; $t}ge' {} +
  res_args+=(-S "$stage/$name")
  pkgs+=("$(pkg "$dir/AndroidManifest.xml")")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd:)
asset_args=(); [ -d "$main/assets" ] && asset_args=(-A "$main/assets")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$main/res" "${res_args[@]}" --extra-packages "$extra" \
  -J "$gen" "${asset_args[@]}" -F "$out/resources.ap_"
# Library R classes go to their own root: javac and kotlinc compile them, kapt need not scan them.
app_r=${app_pkg//.//}/R.java
(cd "$gen" && find . -name R.java ! -path "./$app_r" -exec cp --parents {} "$genlibs" \; -delete)
