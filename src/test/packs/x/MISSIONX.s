51234,false
