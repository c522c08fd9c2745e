3/m1.map,/tiles.png,/fb1.png
04,5
6/village.s
