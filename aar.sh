#!/usr/bin/env bash
# Build step, run by pom.xml with every AAR the build depends on: unpacks each one, puts its classes
# in target/classes, then links the app's resources with theirs by Debian's aapt into target/hcmobile.ap_
# (which Robolectric loads) and compiles the R classes.
set -eu
rm -rf target/aar target/gen
mkdir -p target/aar target/gen target/classes
res=() pkgs=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd target/classes && jar xf "../../$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know <id name="x"/>
    find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/hcmobile.ap_ \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d target/classes $(find target/gen -name '*.java')
