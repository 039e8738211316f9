#!/bin/bash
# Links the app's resources with those of its AARs through Debian's aapt, puts the AARs' classes
# and the libraries' R classes in target/classes, and makes the stub server's certificate.
set -e
cd target
mkdir -p classes gen x
S=() P=()
for a in aar/*.aar; do
  d=x/$(basename "$a" .aar)
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res "${S[@]}" -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -F app.apk -J gen
rm gen/vn/dalnoro/mobile/R.java gen/androidx/recyclerview/R.java
javac -nowarn -d classes $(find gen -name R.java)
[ -f stub.p12 ] || keytool -genkeypair -keystore stub.p12 -storetype PKCS12 -storepass stubpass \
  -alias stub -keyalg RSA -dname CN=connect.example -validity 3650 \
  -ext SAN=dns:connect.example,dns:dev.connect.example,dns:app-updates.example
