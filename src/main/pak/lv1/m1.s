3/m1.map,/tiles.png,/fb1.png
08,12
6/village.s
