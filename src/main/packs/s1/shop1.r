商人,/shop1.i,16,24,2,2,2,12,12,10,false,false,true,0,1,0,0,50,0,5,5,/shop1.s
